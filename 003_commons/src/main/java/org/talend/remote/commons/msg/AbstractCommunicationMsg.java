package org.talend.remote.commons.msg;

import java.io.Serializable;

import org.talend.remote.commons.msg.client.request.IClientRequestMessage;
import org.talend.utils.IdGenerator;

/**
 * Base of the messages exchanged between client and server. Every field, userName and password
 * included, is part of the serialized form.
 */
public abstract class AbstractCommunicationMsg implements Serializable {

    /**
     * Changing this value breaks deserialization with peers that were built with the old one.
     */
    private static final long serialVersionUID = 3326004390565250108L;

    /** New line character */
    protected static final String CR = "\n";

    private String idRequestResponsePair;

    private String compatibilityInfos;

    private String userName;

    private String password;

    private boolean connectedMode;

    private String message;

    public AbstractCommunicationMsg() {
        initIds();
    }

    /**
     * Constructeur.
     * 
     * @param message le message à envoyer
     */
    public AbstractCommunicationMsg(String message) {
        initIds();
        this.message = message;
    }

    /**
     * Client requests get a random id to pair them with their response.
     */
    private void initIds() {
        // Only client requests get an id; other messages keep null until setIdRequestResponsePair
        // is called.
        if (this instanceof IClientRequestMessage) {
            // This runs in the constructor, so every request already has its eight-character id
            // before any subclass field is set.
            this.setIdRequestResponsePair(IdGenerator.getAsciiRandomString(8));
        }
    }

    /**
     * Spécifie le message à envoyer.
     * 
     * @param message le message à envoyer
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Retourne le message à envoyer à transmettre.
     * 
     * @return le message à envoyer
     */
    public String getMessage() {
        return message;
    }

    /**
     * Return an <code>IMessageType</code> which describes the message type so a specific send message has to be bound
     * to this type.
     * 
     * @return the message type
     */
    public abstract IMessageType getMessageType();

    public String getIdRequestResponsePair() {
        return idRequestResponsePair;
    }

    public void setIdRequestResponsePair(String id) {
        this.idRequestResponsePair = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    protected static String startToString() {
        return "[[" + CR;
    }

    @Override
    public String toString() {
        // The result starts with a comma and has no brackets. getMessageDetails wraps it between
        // startToString and endToString.
        return ", messageType=" + this.getMessageType() + ", idRequestResponsePair=" + this.idRequestResponsePair
                + ", message=" + message;
    }

    public static String endToString() {
        return CR + "]]";
    }

    /**
     * For example, a null message yields "[[\n message null \n]]".
     */
    public static String getMessageDetails(AbstractCommunicationMsg comMessage) {
        if (comMessage != null) {
            return startToString() + comMessage.toString() + endToString();
        } else {
            return startToString() + " message null " + endToString();
        }
    }

    public void setCompatibilityInfos(String compatibilityInfos) {
        this.compatibilityInfos = compatibilityInfos;
    }

    public String getCompatibilityInfos() {
        return this.compatibilityInfos;
    }

    public boolean isConnectedMode() {
        return connectedMode;
    }

    public void setConnectedMode(boolean connectedMode) {
        this.connectedMode = connectedMode;
    }

}
