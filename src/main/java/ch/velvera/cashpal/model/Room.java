package ch.velvera.cashpal.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * JPA entity for one room of the table plan. Room 0 is the direct-sale room; rooms 1..n are the
 * tabs, and a table belongs to the room whose roomId equals its roomIndex. Serialized with its
 * tables into the .tpl table-plan files.
 */
@Entity
@Table(name = "ROOMS")
public class Room implements Serializable {

    /**
     * The room number is the key. Tables join a room by matching their roomIndex to it, and 0 is
     * the direct-sale room.
     */
    @Id
    @Column(name = "ROOM_ID")
    private int roomId;

    /**
     * Starts true, so a room built with the no-argument constructor counts as active until it is
     * set otherwise.
     */
    @Column(name = "ACTIVE")
    private boolean active = true;

    @Column(name = "NAME")
    private String name;

    @Column(name = "SEQ")
    private int seq;

    public Room() {}

    public int getRoomId() {
        return roomId;
    }
    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public int getSeq() {
        return seq;
    }
    public void setSeq(int seq) {
        this.seq = seq;
    }
}
