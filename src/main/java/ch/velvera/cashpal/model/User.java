/*
 * Holds one persisted user of the USER table, with a generated internal key, an external id, name
 * parts, a PIN string, a key id, and role and feature flags. Instances come from JPA through the
 * no-argument constructor or from a pipe-delimited text line, which fills the external id, name
 * and PIN and sets fixed defaults for the rest. Most string getters turn null into the empty
 * string, so callers can use the result without a null check.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "USER")
@SuppressWarnings("serial")
public class User implements Serializable {
    
	/**
	 * This generated key is separate from userId, which holds the external id read from the text
	 * line.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO) 
	@Column(name="USR_ID")
	private int id ;
	
	@Column(name = "EXT_ID")
	private int userId ;	
	@Column(name = "USER_NAME")
	private String	userName ;
	@Column(name = "USER_PRENAME")
	private String		 userPreName ;
	@Column(name = "USER_SURNAME")
	private String		 userSurName ;
	@Column(name = "USER_PIN")
	private String		  userPw ;
	
	@Column(name = "KEY_ID", columnDefinition = "varchar(255) default ''")	
	private String  keyId ;
	
	
	@Column(name = "ADMIN")
	private boolean admin ;
	@Column(name = "MANAGER")
	private boolean manager ;
	@Column(name = "ACTIVE")
	private boolean active ;
	/**
	 * These initialisers run before either constructor body, so both kinds of user start with
	 * these three values.
	 */
	@Column(name = "TRAINING")
	private boolean training=false ;
	@Column(name = "TIMETRACK")
	private boolean timetrack=false ;
	@Column(name = "BOOKING")
	private boolean booking=true ;

	
	public User() {
		
	}
	
	// data format : userId|userName|pin|...
    public User(String data) {
        // The pipe is escaped because split takes a regex. The limit -1 keeps trailing empty
        // fields, so "7|anna|" has three parts, the last one an empty PIN.
        String spl[]=data.split("\\|", -1) ;
        
        // The line needs at least three pipe-separated fields; fewer throw
        // ArrayIndexOutOfBoundsException, and a non-numeric first field throws
        // NumberFormatException. For "7|anna|1234|x" this gives userId 7, name "anna" and PIN
        // "1234"; further fields are ignored.
        userId = Integer.parseInt(spl[0]) ;
        userName = spl[1] ;
        userPw = spl[2] ;

        userPreName = "" ;   
        userSurName = "" ;
		// The no-argument constructor leaves active false, so only users built from a text line
		// start out active.
		admin 		= false ;
		manager 	= false ;
		active 		= true ;
    }
	
	// Accessors .............................................
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
    	if ( userName == null )
    		return "" ;
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPw() {
    	if ( userPw == null )
    		return "" ;    	
        return userPw;
    }

    public void setUserPw(String userPw) {
        this.userPw = userPw;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * isIsManager and setIsManager are a second pair of accessors on the same manager field as
	 * isManager and setManager.
	 */
	public boolean isIsManager() {
		return manager ;
	}

	public void setIsManager( boolean isManager ) {
		this.manager = isManager;
	}

	public String getUserPreName() {
    	if ( userPreName == null )
    		return "" ;    	
		return userPreName;
	}

	public void setUserPreName(String userPreName) {
		this.userPreName = userPreName;
	}

	public String getUserSurName() {
    	if ( userSurName == null )
    		return "" ;    	
		return userSurName ;
	}

	public void setUserSurName(String userSurName) {
		this.userSurName = userSurName;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public boolean isManager() {
		return manager;
	}

	public void setManager(boolean manager) {
		this.manager = manager;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
    
    /**
     * Reads the field directly, so unlike getUserName it does not turn null into "": with id 0 it
     * returns just the name, and with id 5 and name anna it returns "5 - anna".
     */
    public String toString() {  
    	if ( id > 0 )
    		return id+" - "+userName ;
    	return userName ;
    }

	public boolean isTraining() {
		return training;
	}

	public void setTraining(boolean training) {
		this.training = training;
	}

	public boolean isTimetrack() {
		return timetrack;
	}

	public void setTimetrack(boolean timetrack) {
		this.timetrack = timetrack;
	}

	public boolean isBooking() {
		return booking;
	}

	public void setBooking(boolean booking) {
		this.booking = booking;
	}
	
	/**
	 * Unlike the other string getters, this returns the stored value even when it is null.
	 */
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}
}
