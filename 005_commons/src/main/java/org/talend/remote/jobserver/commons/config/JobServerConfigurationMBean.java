/*
 * JMX management interface, registered under BEAN_NAME, exposing the secure-contexts and
 * unescape-contexts flags as read-write and restore-jobtable as read-only.
 */
package org.talend.remote.jobserver.commons.config;

public interface JobServerConfigurationMBean {
  
  public static final String BEAN_NAME = "TalendAgent:type=Job Server Configuration";
  
  boolean getIsSecureContexts();
  
  void setIsSecureContexts(boolean isSecureContexts);
  
  boolean getIsUnescapeContexts();
  
  void setIsUnescapeContexts(boolean isUnescapeContexts);
  
  boolean getIsRestoreJobtable();

}
