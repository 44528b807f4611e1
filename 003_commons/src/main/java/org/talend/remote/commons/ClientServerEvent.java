package org.talend.remote.commons;

/**
 * Un évènement.
 */
public class ClientServerEvent {

    /**
     * Les types possibles d'évènements.
     */
    public static enum EVENT_TYPE implements IClientServerEventType {
        /** Indique qu'une connexion avec un serveur a été établie. */
        CONNECTED,
        /** Indique qu'une connexion avec un serveur a échouée. */
        CONNECTION_FAILED,
        /** Indique qu'une une exception s'est produite. */
        EXCEPTION;
    };

    /** Le type de l'évènement. */
    private IClientServerEventType eventType;

    /** Une exception à l'origine de l'évènement. */
    private Throwable exception;

    /**
     * Holds the non-exception payload; it stays null whenever the event carries an exception.
     */
    private Object properties;

    /**
     * Constructeur.
     */
    public ClientServerEvent(IClientServerEventType eventType) {
        this.eventType = eventType;
    }

    /**
     * Constructeur.
     * 
     * @param eventType le type de l'évènement.
     * @param data une exception ou les propriétés de l'évènement.
     */
    public ClientServerEvent(IClientServerEventType eventType, Object data) {
        this.eventType = eventType;
        // The data goes into exactly one field: a Throwable becomes the exception, and anything
        // else, null included, becomes the properties.
        if (data instanceof Throwable) {
            this.exception = (Throwable) data;
        } else {
            this.properties = data;
        }
    }

    /**
     * Constructeur.
     * 
     * @param data une exception à l'origine de l'évènement
     */
    public ClientServerEvent(Throwable data) {
        // Events built from an exception alone are always typed EXCEPTION.
        this.eventType = EVENT_TYPE.EXCEPTION;
        this.exception = data;
    }

    /**
     * Retourne le type de l'évènement.
     * 
     * @return le type de l'évènement
     */
    public IClientServerEventType getEventType() {
        return eventType;
    }

    /**
     * Retourne l'exception à l'origine de l'évènement.
     * 
     * @return l'exception à l'origine de l'évènement
     */
    public Throwable getException() {
        return exception;
    }

    public Object getProperties() {
        return this.properties;
    }

}
