/*
 * Holds one table row of TISCHE: its key string, the room it belongs to and its index there, the
 * assigned user, an open sum, open and active flags, and a position and size as doubles. The
 * getters and setters pass values through unchanged, except setUserId, which also stamps or clears
 * openTs, so the user id and the open time change together.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "TISCHE")
public class Tisch implements Serializable {

	/**
	 * The key is supplied by the caller and has no generated value, so it must be set, by the
	 * constructor or setTischNr, before the entity is persisted.
	 */
	@Id
	private String tischNr ;

	/**
	 * Starts as the empty string, so getUserName returns "" until another value is set.
	 */
	@Column(name = "USER_NAME")
	private String	 userName="" ;

	@Column(name = "USER_ID")
	private int userId ;

	@Column(name = "ROOM")
	private String room ;

	@Column(name = "ROOM_IDX")
	private int roomIndex ;

	@Column(name = "SUMME")
	private double openSum ;

	@Column(name="OPEN")
	private boolean open ;
	@Column(name="ACTIVE")
	private boolean active ;

	/**
	 * Written only by setUserId: the current time when a positive user id is assigned, null
	 * otherwise.
	 */
	@Column(name="OPEN_TS")
	private Timestamp openTs ;
		
	/**
	 * The column definitions give a database default of 0.0 to rows written outside this class;
	 * new objects already start at 0.0 as Java doubles.
	 */
	@Column(name = "POS_X", columnDefinition = "double default 0.0")
	private double posX ;
	@Column(name = "POS_Y", columnDefinition = "double default 0.0")
	private double posY ;
	@Column(name = "SIZE_X", columnDefinition = "double default 0.0")
	private double sizeX ;
	@Column(name = "SIZE_Y", columnDefinition = "double default 0.0")
	private double sizeY ;
	
	// Konstruktoren .................................................
	
	public Tisch() {
		
	}
	
	/**
	 * Leaves the user id at 0, openTs null, both flags false and the geometry at 0.0.
	 */
	public Tisch ( final String tischNr, String room, int roomIdx ) {
		this.room = room ;
		this.tischNr 	= tischNr ;
		this.roomIndex = roomIdx ;
	}
	// Ausgang ............................................................
	
	public String getTischNr() {
		return tischNr ;
	}
	
	public String getUserName() {
		return userName ;
	}
	
	public int getUserId() {
		return userId ;
	}	
	// Eingang ............................................................
	
	public void setTischNr(String tischNr) {
		this.tischNr=tischNr ;
	}
	
	public void setUserName(String operator) {
		this.userName = operator ;
	}
	
	public void setUserId ( int id ) {
		this.userId = id ;
		// Any positive id counts as an assigned user: setUserId(7) stamps the current time, and
		// calling it again with 7 stamps it again; 0 or a negative id clears the stamp.
		if ( this.userId > 0 )
			this.openTs = new Timestamp( new Date().getTime() ) ;
		else
			this.openTs = null ;
	}	
	
	public String getRoom() {
		return room;
	}
	public void setRoom(String room) {
		this.room = room;
	}

	public double getOpenSum() {
		return openSum;
	}

	public void setOpenSum(double openSum) {
		this.openSum = openSum;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getRoomIndex() {
		return roomIndex;
	}

	public void setRoomIndex(int roomIndex) {
		this.roomIndex = roomIndex;
	}

	public double getPosX() {
		return posX;
	}

	public void setPosX(double posX) {
		this.posX = posX;
	}

	public double getPosY() {
		return posY;
	}

	public void setPosY(double posY) {
		this.posY = posY;
	}

	public double getSizeX() {
		return sizeX;
	}

	public void setSizeX(double sizeX) {
		this.sizeX = sizeX;
	}

	public double getSizeY() {
		return sizeY;
	}

	public void setSizeY(double sizeY) {
		this.sizeY = sizeY;
	}	

}
