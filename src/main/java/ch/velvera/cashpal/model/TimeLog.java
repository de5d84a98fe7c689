/*
 * Maps one row of TIME_LOG as a JPA entity that records a user's in and out timestamps, a booking
 * type and text, and STO_* columns. The usrId constructor stamps inTs with the current time.
 * setOutTs later stores the end and derives both duration columns from the gap, so inTs must be
 * set before setOutTs is called. Indexes on USER_ID and IN_TS support lookups by user and by start
 * time.
 */
package ch.velvera.cashpal.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

@Entity
@Table(name = "TIME_LOG",
       indexes = { @Index(name = "TL_IDX1", columnList = "USER_ID"),
                   @Index(name = "TL_IDX2", columnList = "IN_TS")})
public class TimeLog implements Serializable {

    @Id
    @Column(name = "UID")
    @GeneratedValue
    private int uid;
    @Column(name = "USER_ID")
    private int userId;
    @Column(name = "USER_NAME")
    private String userName;
    @Column(name = "IN_TS")
    private Timestamp inTs;
    @Column(name = "OUT_TS")
    private Timestamp outTs;
    @Column(name = "BOOK_TYPE")
    private String bookType;
    @Column(name = "TEXT")
    private String bookText;

    @Column(name = "STO_TS")
    private Timestamp stoTs;
    @Column(name = "STO_REASON")
    private String stoTxt;
    @Column(name = "STO_USER_ID")
    private int stoUserId;
    @Column(name = "STO_USER_NAME")
    private String stoUserName;

    // These are boxed Doubles, so both stay null until setOutTs has run or a row with values is
    // loaded.
    @Column(name = "TIME_MIN")
    private Double timeMin;
    @Column(name = "TIME_DEC")
    private Double timeDec;

    public TimeLog() {
    }
    public TimeLog(int usrId) {
        this.userId = usrId;
        this.inTs = new Timestamp(new Date().getTime());
    }

    public int getUid() {
        return uid;
    }
    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUserId() {
         return userId;
    }
    public void setUserId(int userId) {
         this.userId = userId;
    }

    public Timestamp getInTs() {
         return inTs;
    }
    public void setInTs(Timestamp tstamp) {
         this.inTs = tstamp;
    }

    public Timestamp getOutTs() {
         return outTs;
    }
    public void setOutTs(Timestamp tstamp) {
         // Both timestamps must be non-null here, or the getTime calls throw a
         // NullPointerException. Setting inTs afterwards does not refresh the durations.
         this.outTs = tstamp;
        // duration stored as hours.minutes (e.g. 1h 30min -> 1.30)
        Long diff = (this.outTs.getTime() - this.inTs.getTime()) / 60000;
        // The division above truncates to whole minutes, so a 95-second span counts as 1 minute.
        // An out time before the in time yields negative values in both columns.
        Long totHrs = diff / 60;
        Long totMin = diff % 60;
        // Example: 150 minutes gives 2 + 30/100 = 2.30. This is not a decimal number of hours, so
        // two such values cannot be added arithmetically; timeDec holds the decimal hours (2.5).
        this.timeMin = totHrs.doubleValue()
                + (totMin.doubleValue() / 100);
        // This value is unrounded, so 100 minutes gives 1.666..., while timeMin gives 1.40 for the
        // same span.
        this.timeDec = diff.doubleValue() / 60;

    }

    public String getBookType() {
         return bookType;
    }
    public void setBookType(String book) {
         this.bookType = book;
    }

    public String getBookText() {
         return bookText;
    }
    public void setBookText(String text) {
         this.bookText = text;
    }

    public Timestamp getStoTs() { return stoTs; }
    public void setStoTs(Timestamp stoTs) { this.stoTs = stoTs; }

    public String getStoTxt() { return stoTxt; }
    public void setStoTxt(String stoTxt) { this.stoTxt = stoTxt; }

    public int getStoUserId() {
        return stoUserId;
    }
    public void setStoUserId(int stoUserId) {
        this.stoUserId = stoUserId;
    }

    public String getStoUserName() {
        return stoUserName;
    }
    public void setStoUserName(String stoUserName) {
        this.stoUserName = stoUserName;
    }

    public String getUserName() {
        return userName;
    }
    public void setUserName(String userName) {
        this.userName = userName;
    }

    // Neither duration has a setter. They come only from setOutTs, or directly from the columns
    // when the provider loads a row through field access.
    public Double getTimeMin() {
        return timeMin;
    }

    public Double getTimeDec() {
        return timeDec;
    }

}
