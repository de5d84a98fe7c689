package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * JPA entity for one company/database setting, a key with a text value (see services.DbProps).
 */
@Entity
@Table(name = "SETTINGS")
public class DbSetting implements Serializable {

    /**
     * The key is the primary key, so each setting name is stored once.
     */
    @Id
    @Column(name = "ID")
    private String id;

    /**
     * Values longer than 1024 characters do not fit the VAL column.
     */
    @Column(name = "VAL", length = 1024)
    private String value;

    public DbSetting() {}

    public DbSetting(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
