/*
 * Contract for objects shown as buttons: colours, caption, sequence position, object id,
 * visibility and bound object.
 */
package ch.velvera.cashpal.view;

/**
 * Behaviour of a parameter button
 */
public interface IButton {
    
    public String getForeColor();
    public String getBackColor();
    public int getSeq();
    public void setSeq(int s);
    public String getBtnText();
    public int getObjId();
    public Boolean btnVisible();
    public void setObj(Object obj);

}
