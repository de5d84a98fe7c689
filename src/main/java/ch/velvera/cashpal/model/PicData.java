/*
 * JPA entity in table PICDATA, keyed by name, that stores a picture as PNG bytes in a LOB column
 * and converts to and from a JavaFX Image on demand. The constructor that takes an Image encodes
 * it at once, while setData and getData work with the raw bytes.
 */
package ch.velvera.cashpal.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name ="PICDATA")
public class PicData {
	
	@Id
	@Column(name = "NAME")
	private String name;
	
	@Column(name = "TEXT")
	private String text;
	
	@Lob
	@Column(name = "DATA")
	private byte[] data; 
	
	public PicData(String name, String text, Image data) {
		this.name = name;
		this.text = text;
		this.setAsImage(data);
	}

	public PicData() {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Decodes the stored bytes on every call; data must be non-null, or ByteArrayInputStream
	 * throws NullPointerException.
	 */
	public Image getAsImage(){
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		return new Image(in);
	}
	
	/**
	 * Converts through a Swing BufferedImage because ImageIO writes AWT images, not JavaFX ones;
	 * the buffer starts at 256 KiB and grows as needed. Any exception is swallowed, and data then
	 * keeps its previous value.
	 */
	public void setAsImage(Image img){
		BufferedImage bimg = SwingFXUtils.fromFXImage(img, null);
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(256*1024)) {
			ImageIO.write(bimg, "png", out);
			out.flush();
			data = out.toByteArray();
			
		} catch (Exception e) {}
	}
}
