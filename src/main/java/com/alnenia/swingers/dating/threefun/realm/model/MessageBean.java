/*
 * Stores a single chat message in Realm, keyed by message_id. The seven-argument constructor
 * builds a new message with a fixed starting status and version. toJsonString turns a subset of
 * the fields into a JSON object string.
 */
package com.alnenia.swingers.dating.threefun.realm.model;

import com.alibaba.fastjson.JSON;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

public class MessageBean extends RealmObject {

    /**
     * Realm requires this key to be unique, so callers of the full constructor must supply a
     * distinct id for each message.
     */
    @PrimaryKey
    public String message_id;
    public String command;
    public String has_usrid;
    public String prof_id;
    public String message;
    public int type;
    /**
     * This is stored as a String, so Realm sorting on it compares text, not numbers.
     */
    public String ts;
    public boolean isComMeg;
    public int messagestatus;
    /**
     * This is the only private field, so it is read and written only through getVersion and
     * setVersion.
     */
    private int version;

    /**
     * Realm needs this constructor; it leaves messagestatus and version at 0, unlike the other
     * constructor.
     */
    public MessageBean() {
    }

    // New messages start with status 1 and version 2
    public MessageBean(String command, String prof_id, String message, int type, String ts, String message_id, String has_usrid) {
        this.command = command;
        this.prof_id = prof_id;
        this.message = message;
        this.type = type;
        this.ts = ts;
        this.message_id = message_id;
        this.has_usrid = has_usrid;
        this.messagestatus = 1;
        this.version = 2;
    }


    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getProf_id() {
        return prof_id;
    }

    public void setProf_id(String prof_id) {
        this.prof_id = prof_id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }


    public boolean isComMeg() {
        return isComMeg;
    }

    public void setComMeg(boolean comMeg) {
        isComMeg = comMeg;
    }

    public int getMessagestatus() {
        return messagestatus;
    }

    public void setMessagestatus(int messagestatus) {
        this.messagestatus = messagestatus;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Serialises only message_id, command, prof_id, message, type, ts and version; has_usrid,
     * isComMeg and messagestatus are left out. type and version become JSON numbers: a message
     * built by the full constructor with type 1 carries "type":1 and "version":2. Key order
     * follows the HashMap and is not fixed.
     */
    public String toJsonString() {
        Map<String, Object> m = new HashMap<>();
        m.put("message_id", getMessage_id());
        m.put("command", getCommand());
        m.put("prof_id", getProf_id());
        m.put("message", getMessage());
        m.put("type", getType());
        m.put("ts", getTs());
        m.put("version", getVersion());
        return JSON.toJSONString(m);
    }

    public String getHas_usrid() {
        return has_usrid;
    }

    public void setHas_usrid(String has_usrid) {
        this.has_usrid = has_usrid;
    }
}
