/*
 * Holds one group row of WARENGRUPPEN with a generated key, an external group id, a name, button
 * text, colours, an order number and flags. Rows come from JPA or from a pipe-delimited text line,
 * which sets the type and external id and copies one field into both the name and the button text.
 * Getters return the empty string or fixed colour strings in place of null fields.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "WARENGRUPPEN")
public class WarenGruppe implements Serializable {
	
	@Id
	@GeneratedValue 
	@Column(name="UID")
	private int uid ;	
	/**
	 * getWgId/setWgId and getExtWgId/setExtWgId are two accessor pairs on this same field.
	 */
	@Column(name = "EXT_WG_ID")	
	private int extWgId ;
	@Column(name = "WG_NAME")
	private String name ;
	@Column(name = "BTN_TEXT")
	private String btnText ;
	@Column(name = "TYPE")
	private int type ;
	@Column(name = "ACTIVE")	
	private boolean active ;
	@Column(name = "VISIBLE")	
	private boolean visible ;
	/**
	 * Colours are strings of three comma-separated numbers, black text on white by default, both
	 * in the text constructor and in the getters' null fallbacks.
	 */
	@Column(name = "FORE_COLOR")		
	private String foreColor ;
	@Column(name = "BACK_COLOR")		
	private String backColor ;
	@Column(name = "BTN_SEQ")		
	private int btnSeq ;	
	
	public WarenGruppe() {
		
	}
	
	// Data format : type | ... | ... | WgId | WgBez | ...
	public WarenGruppe ( String data ) {
		// Without a limit, split drops trailing empty fields, so the fifth field must be non-empty
		// or index 4 throws. For "1|a|b|12|Bier" this gives type 1, extWgId 12, and name and
		// button text "Bier".
		String spl[] = data.split("\\|") ;
		
		this.extWgId = Integer.parseInt(spl[3]) ;
		type = Integer.parseInt(spl[0]) ;
		name = spl[4] ;		
		
		active = true ;
		visible = true ;

		foreColor		= "0,0,0" ;
		backColor		= "255,255,255" ;
		
		btnText = spl[4];
		btnSeq = 0 ;		
	}
	
	public int getWgId() {
		return extWgId;
	}
	public void setWgId(int wgId) {
		this.extWgId = wgId;
	}
	public String getName() {
    	if ( name == null )
    		return "" ;  
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Looks the type up in artTypes: type 1 gives "B", other types from 0 to 9 give "", and 10 or
	 * more return "" through the fallback.
	 */
	public String getArtType() {
		if ( type < 10 )
			return artTypes[type] ;
		return "" ;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int id) {
		this.uid = id;
	}

	public int getExtWgId() {
		return extWgId;
	}

	public void setExtWgId(int extWgId) {
		this.extWgId = extWgId;
	}

	public String getBtnText() {
		if ( btnText == null )
			return "" ;
		return btnText;
	}

	public void setBtnText(String btnText) {
		this.btnText = btnText;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getForeColor() {
		if ( foreColor == null )
			return "0,0,0" ;
		return foreColor;
	}

	public void setForeColor(String foreColor) {
		this.foreColor = foreColor;
	}

	public String getBackColor() {
		if ( backColor == null )
			return "255,255,255" ;
		return backColor;
	}

	public void setBackColor(String backColor) {
		this.backColor = backColor;
	}

	public int getBtnSeq() {
		return btnSeq;
	}

	public void setBtnSeq(int btnSeq) {
		this.btnSeq = btnSeq;
	}

	/**
	 * Transient keeps this table out of the mapping; each instance gets its own ten-entry array
	 * from the initialiser.
	 */
	@Transient	
    private String[] artTypes={ "","B","","","","","","","","" } ;  
}
