package org.talend.remote.commons;

/**
 * Un écouteur de socket.
 */
public interface IClientServerListener {

    /**
     * Notifie de l'occurence d'un évènement.
     * 
     * @param e un évènement
     */
    void notify(ClientServerEvent e);

}
