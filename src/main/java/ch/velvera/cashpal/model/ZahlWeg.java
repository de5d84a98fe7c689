/*
 * Holds one row of ZAHLWEGE, keyed by a string id chosen by the caller, with an account id and
 * name, a display text, nullable flags, an export prefix and an image kept as bytes. setAsImage
 * encodes a JavaFX image as PNG into those bytes, and getAsImage decodes them back into a JavaFX
 * image. The Boolean and string getters return false or the empty string when a column is null.
 */
package ch.velvera.cashpal.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "ZAHLWEGE")
public class ZahlWeg implements Serializable {

	@Id
	@Column(name="ID")
	private String id ;	//EC ...
	
	@Column(name = "ACC_ID")
	private int accId ;
	
	@Column(name = "ACC_NAME")
	private String accName ;
	
	@Column(name = "TEXT")
	private String text ;
	
	/**
	 * Wrapper Booleans let these columns hold null, and their getters report null as false.
	 */
	@Column(name = "ACTIVE")
	private Boolean active ;
	
	@Column(name = "CASH")
	private Boolean cash ;
	
	@Column(name = "EXPORT")	
	private Boolean export ;
	
	@Column(name = "EXPORT_PREFIX")
	private String  exportPrefix ;
	
	@Lob
    @Column(name="PIC")	
	private byte[] pic ;
	
	public ZahlWeg ( String id, int accId, Boolean active, String txt, Boolean isCash ) {
		this.id = id ;
		this.text = txt ;
		this.active = active ;
		this.cash = isCash ;
		this.export = false ;
		this.exportPrefix = "" ;
		this.accId = accId ;
	}
	
	public ZahlWeg () {
		
	}

	/**
	 * Decodes the stored bytes into a new JavaFX Image on each call; pic must be set first,
	 * because a null array cannot back the input stream.
	 */
	public Image getAsImage() {
		ByteArrayInputStream in = new ByteArrayInputStream( pic );
			return new Image(in);
	}

	public void setAsImage ( Image img ) {
		
		// Converts to an AWT BufferedImage because ImageIO writes only AWT images; 256 KiB is just
		// the buffer's starting capacity, and it grows as needed.
		BufferedImage bimg = SwingFXUtils.fromFXImage(img, null);

		try ( ByteArrayOutputStream out = new ByteArrayOutputStream(256 * 1024) ) {
		    
			ImageIO.write(bimg, "png", out);
		    out.flush();
		    // pic is replaced only after the whole PNG has been written; if writing throws, the
		    // previous bytes stay in place.
		    pic = out.toByteArray();
			
		} catch (Exception ex) {

		}

	}	
	
	public String getId() {
		if ( id == null )
			return "" ;
		
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getText() {
		if ( text == null )
			return "" ;
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
	public Boolean getActive() {
		if ( active == null )
			return false ;
		 return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public Boolean getCash() {
		if ( cash == null )
			return false ;
		 return cash;
	}
	public void setCash(Boolean cash) {
		this.cash = cash;
	}

	public Boolean getExport() {
		if ( export == null )
			return false ;
		return export;
	}

	public void setExport(Boolean export) {
		this.export = export;
	}

	public String getExportPrefix() {
		if ( exportPrefix == null )
			return "" ;		
		return exportPrefix;
	}

	public void setExportPrefix(String exportPrefix) {
		this.exportPrefix = exportPrefix;
	}

	public byte[] getPic() {
		return pic;
	}

	public void setPic(byte[] pic) {
		this.pic = pic;
	}

	public int getAccId() {
		return accId;
	}

	public void setAccId(int accId) {
		this.accId = accId;
	} 

}
