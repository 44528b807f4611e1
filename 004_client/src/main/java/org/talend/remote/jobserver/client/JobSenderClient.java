package org.talend.remote.jobserver.client;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.commons.msg.constants.FILE_COMMON_CLIENT_REQUEST;
import org.talend.remote.commons.msg.server.response.CheckServerResponseMessage;
import org.talend.remote.jobserver.client.conf.JobServerClientConfiguration;
import org.talend.remote.jobserver.commons.constants.JOB_TRANSFER;

public class JobSenderClient extends FileSenderClient{
	  
	
	/**
	 * Stays null until processReceivedLine reads the id line sent back by the server.
	 */
	private String idJob;
	
  
	  /**
	   * <p>
	   * JobSenderClient constructor.
	   * </p>
	   * 
	   * @param addr a {@link java.net.InetAddress} object.
	   * @param portServer a int.
	   * @param jobArchiveFile a {@link java.io.File} object.
	   * @param useSSL a boolean.
	   */
	  public JobSenderClient(InetAddress addr, int portServer, File jobArchiveFile, boolean useSSL) {
	    // Timeout and packet size come from the shared client configuration when the client is
	    // built.
	    super(addr, portServer, jobArchiveFile, JobServerClientConfiguration.getInstance().getTimeout(), JobServerClientConfiguration.getInstance().getPacketSize(), useSSL, null, null);
	  }
	  
	  public JobSenderClient(InetAddress addr, int portServer, File jobArchiveFile) {
		    super(addr, portServer, jobArchiveFile, JobServerClientConfiguration.getInstance().getTimeout(), JobServerClientConfiguration.getInstance().getPacketSize(), false, null, null);
  }
	  
	  /**
	   * <p>
	   * JobSenderClient constructor.
	   * </p>
	   * 
	   * @param addr a {@link java.net.InetAddress} object.
	   * @param portServer a int.
	   * @param jobArchiveInputStream a {@link java.io.InputStream} object.
	   * @param useSSL a boolean.
	   * @param user a {@link String} object.
	   * @param password a {@link String} object.
	   */
	  public JobSenderClient(InetAddress addr, int portServer, InputStream jobArchiveInputStream, boolean useSSL, String user, String password) {
	    super(addr, portServer, jobArchiveInputStream, JobServerClientConfiguration.getInstance().getTimeout(), JobServerClientConfiguration.getInstance().getPacketSize(), useSSL, user, password);
	  }
	  
	
	  
	  public JobSenderClient(InetAddress addr, int portServer, InputStream jobArchiveInputStream, int timeout, int packetSize, boolean useSSL, String user, String password) {
		    super(addr, portServer, jobArchiveInputStream, timeout, packetSize, useSSL, user, password);
		  }

		  


  public JobSenderClient(InetAddress addr, int portServer, File jobArchiveFile, int timeout, int packetSize, boolean useSSL, String user, String password) {
		  super(addr, portServer, jobArchiveFile, timeout, packetSize, useSSL, user, password);
  }




/**
	   * <p>
	   * JobSenderClient constructor.
	   * </p>
	   * 
	   * @param addr a {@link java.net.InetAddress} object.
	   * @param portServer a int.
	   * @param jobArchiveFile a {@link java.io.File} object.
	   * @param user a {@link String} object.
	   * @param password a {@link String} object.
	   */
	  public JobSenderClient(InetAddress addr, int portServer, File jobArchiveFile, String user, String password) {
		    super(addr, portServer, jobArchiveFile, JobServerClientConfiguration.getInstance().getTimeout(), JobServerClientConfiguration.getInstance().getPacketSize(), false, user, password);
		  }
	  
	  /**
	   * <p>
	   * JobSenderClient constructor.
	   * </p>
	   * 
	   * @param addr a {@link java.net.InetAddress} object.
	   * @param portServer a int.
	   * @param user a {@link String} object.
	   * @param password a {@link String} object.
	   */
	  public JobSenderClient(InetAddress addr, int portServer, String user, String password) {
		    // No archive is given, so this client can send no file content.
		    super(addr, portServer, (File)null, JobServerClientConfiguration.getInstance().getTimeout(), JobServerClientConfiguration.getInstance().getPacketSize(), false, user, password);
		  }

	  
	  /**
	   * <p>
	   * JobSenderClient constructor.
	   * </p>
	   * 
	   * @param addr a {@link java.net.InetAddress} object.
	   * @param portServer a int.
	   */
	  public JobSenderClient(InetAddress addr, int portServer) {
	    super(addr, portServer, JobServerClientConfiguration.getInstance().getTimeout());
	  }
	  
	  /**
	   * <p>
	   * sendJob.
	   * </p>
	   * 
	   * @param projectName a {@link java.lang.String} object.
	   * @param jobName a {@link java.lang.String} object.
	   * @param checksumArchive a {@link java.lang.String} object.
	   * @throws org.talend.remote.commons.exception.ClientServerException 
	   */
	  public void sendJob(String projectName, String jobName, String checksumArchive) throws ClientServerException {
	    sendJob(null, null, projectName, jobName, checksumArchive);
	  }
	  
	  /**
	   * <p>
	   * sendJob.
	   * </p>
	   * 
	   * @param idParent a {@link java.lang.String} object, may be null.
	   * @param idJob a {@link java.lang.String} object, may be null.
	   * @param projectName a {@link java.lang.String} object.
	   * @param jobName a {@link java.lang.String} object.
	   * @param checksumArchive a {@link java.lang.String} object.
	   * @throws org.talend.remote.commons.exception.ClientServerException 
	   */
	  public void sendJob(String idParent, String idJob, String projectName, String jobName, String checksumArchive) throws ClientServerException {
      try {
        CheckServerResponseMessage checkServerResponse = checkServerInternal(false);
      
  	    // A null reply means nothing answering as a file server was found on that port.
  	    if (checkServerResponse == null){
  	      throw new ClientServerException("The file server port is invalid, or used by an other application on server, please check it");
  	    }
  	    
	      DataOutputStream dataOutputStream = new DataOutputStream(getSocketOutputStream()); 
	      // The server reads these fields in exactly this order, so adding or reordering a field
	      // changes the request format.
	      dataOutputStream.writeUTF(FILE_COMMON_CLIENT_REQUEST.SEND_FILE.name());
	      dataOutputStream.writeUTF(getCompatibilityInfos());
	      // writeUTF throws NullPointerException on null, so a missing parent or job id goes out
	      // as an empty string.
	      dataOutputStream.writeUTF(idParent == null ? "" : idParent);
        dataOutputStream.writeUTF(idJob == null ? "" : idJob);
	      // These three are written as given, so a null here fails with NullPointerException. A
	      // value over 65535 encoded bytes fails with an IOException and is rethrown as
	      // ClientServerException.
	      dataOutputStream.writeUTF(projectName);
	      dataOutputStream.writeUTF(jobName);
	      dataOutputStream.writeUTF(checksumArchive);
      } catch (IOException e) {
        throw new ClientServerException(e);
      }
	    
	    // The archive goes after the header so the server has every request field before the file
	    // bytes arrive.
	    sendFile(true);
	  }

	/**
	 * Returns null until the server has sent the job id line.
	 */
	public String getIdJob() {
		return idJob;
	}
	
	
	@Override
	protected void processReceivedLine(String line) {
		// Only lines that begin with the job id marker are acted on; all others are ignored. The
		// id is the second space-separated token, and any tokens after it are dropped.
		if (line.startsWith(JOB_TRANSFER.ID_JOB.toString())){
			String[] strings = line.split(" ");
			idJob = strings[1];
			// Receiving the id is what ends the transfer.
			setFileTransferEnded(true);		   
	    } 
	}
	
	  
}
