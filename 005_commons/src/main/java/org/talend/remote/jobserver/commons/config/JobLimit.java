/*
 * Defines the job server's named limits. Each one reads its configured value under its own
 * constant name, uses a default when none is set, and builds ahead of time the exception reported
 * when the limit is hit. Callers read a limit through intValue or longValue, according to its
 * TypeKind, and raise the matching error through logAndThrow. checkNoPathManipulationAttack
 * applies the path-containment limit directly.
 */
package org.talend.remote.jobserver.commons.config;

import java.io.File;
import java.io.IOException;

import javax.lang.model.type.TypeKind;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.talend.remote.jobserver.commons.utils.ConvertUtils;
import org.talend.remote.jobserver.commons.utils.io.JobLimitException;

/**
 * All protected limits of jobServer
 */
public enum JobLimit {

  /**
   * The NONE kind carries no value, so its message has no placeholder and getPropValue returns
   * null without touching the null default.
   */
  WRITING_OUTSIDE_TARGET_FOLDER("Path manipulation attack detected - attempting to write outside of the target folder", TypeKind.NONE),
  MAX_ZIP_NAME_LENGTH("The zip name exceeds the maximum length: '{}'", TypeKind.INT, 240),
  MAX_ZIPPED_ENTRIES("The zip content exceeds maximum number of files and folder: '{}'", TypeKind.INT, 2048),
  /**
   * BYTE defaults are human-readable sizes, which the String constructor converts to a byte count.
   */
  MAX_UNZIPPED_SIZE("The zip content exceeds maximum unzipped size: '{}' bytes", TypeKind.BYTE, "1G"),
  MAX_UNZIPPED_FOLDER_NAME_LENGTH("Unzipped folder name exceeds the maximum length: '{}'", TypeKind.INT, 240),
  MAX_UNZIPPED_FILE_NAME_LENGTH("Unzipped file name exceeds the maximum length: '{}'", TypeKind.INT, 240),
  MAX_ZIP_DEPTH("The zip content exceeds the depth limit: '{}'", TypeKind.INT, 64),
    
  MAX_JOB_NB("The number of registered jobs exceeds maximum size of: '{}'", TypeKind.INT, 6000),  
  MAX_JOB_FILE_SIZE("The received file exceeds maximum size of: '{}'", TypeKind.BYTE, "1G"),
  MAX_ARCHIVES_DIR_SIZE("Current upload of job archive will exceed the allowed size of archive directory of: '{}'", TypeKind.BYTE, "100GB"),
  
  MAX_FILE_LISTENERS("The number of File listener exceeds maximum size of: '{}'", TypeKind.INT, 6000),
  
  MAX_LIBRARY_DESC_NB("The library descriptor list exceeds maximum nb of : '{}'", TypeKind.INT, 1000),
  MAX_LIBRARY_DESC_SIZE("The library descriptor list exceeds maximum size of: '{}'", TypeKind.BYTE, "100KB"),  
  
  ;
  /**
   * A single shared instance, thrown by intValue and longValue whenever the accessor does not
   * match the limit's type.
   */
  private static final IllegalArgumentException WRONG_FUNCTION_CALLED = new IllegalArgumentException("Wrong function called");
  private final String propKey = name();
  private final String baseErrorMessage;
  private final TypeKind type;
  private final Number defaultValue;
  private Number value;
  /**
   * Built on each init call and rethrown as the same instance by every logAndThrow.
   */
  private JobLimitException exception;
  
  JobLimit(String baseErrorMessage, TypeKind type, Number defaultValue) {
    this.baseErrorMessage = baseErrorMessage;
    this.type = type;
    this.defaultValue = defaultValue;
    init();
  }
  
  JobLimit(String baseErrorMessage, TypeKind type, final String defaultValue) {
    // Delegation runs init before the type check below, so a non-BYTE type fails only after its
    // value has already been resolved.
    this(baseErrorMessage, type, ConvertUtils.humanReadableToBytes(defaultValue));
    if (TypeKind.BYTE != type) {
      throw new IllegalArgumentException("Improper usage");
    }
  }
  
  JobLimit(String baseErrorMessage, TypeKind type) {
    this(baseErrorMessage, type, (Number) null);
  }
  
  /**
   * Public so the configuration can be read again. Value and message are refreshed together, so
   * the message always shows the active limit; for example, MAX_JOB_NB with no override reads
   * "maximum size of: '6000'".
   */
  public void init() {
    this.value = getPropValue();
    String errorMessage;
    if (TypeKind.NONE == type) {
      errorMessage = baseErrorMessage;      
    } else {
      errorMessage = baseErrorMessage.replace("{}", "" + this.value);
    }    
    errorMessage = errorMessage + JobServerConfiguration.toString(this.propKey);
    this.exception = new JobLimitException(errorMessage);
  }
  
  private Number getPropValue() {
    switch(this.type) {
      case NONE: 
        return null;
      case BYTE: 
        // The numeric default is turned back into its decimal string, so configured overrides such
        // as "500MB" and the default go through the same parser.
        return ConvertUtils.humanReadableToBytes(JobServerConfiguration.getStringValue(this.propKey, "" + this.defaultValue));
      case LONG:
        return JobServerConfiguration.getLongValue(this.propKey, defaultValue.longValue());
      default: 
        return JobServerConfiguration.getIntValue(this.propKey, defaultValue.intValue());
    }
  }
  
  /**
   * Valid only for INT limits. BYTE sizes such as 100GB exceed the int range, so they are read
   * through longValue.
   */
  public int intValue() {
    if (TypeKind.INT.equals(type)) {
      return value.intValue();  
    }
    throw WRONG_FUNCTION_CALLED;    
  }
  
  public long longValue() {
    if (TypeKind.BYTE.equals(type) || TypeKind.LONG.equals(type)) {
      return value.longValue();  
    }
    throw WRONG_FUNCTION_CALLED;
  }
  
  public JobLimitException getException() {
    return exception;
  }
  
  public String getPropKey() {
    return propKey;
  }
  
  public void logAndThrow(Logger logger) throws JobLimitException {
    logger.error(exception.getMessage());
    throw exception;
  }
  
  public TypeKind getType() {
    return type;
  }
  
  /**
   * Blank paths pass unchecked. Canonical forms resolve ".." segments and symbolic links, so
   * /data/jobs/../etc/x becomes /data/etc/x and fails against the folder /data/jobs. The folder
   * itself is accepted.
   */
  public static void checkNoPathManipulationAttack(final String pathFile, final String destinationFolder, final Logger logger) throws IOException {
    if (StringUtils.isNotBlank(pathFile)) {
      String canonicalFolder = new File(destinationFolder).getCanonicalPath();
      String canonicalPath = new File(pathFile).getCanonicalPath();
      // compare on a separator boundary so that a sibling folder sharing the same prefix is rejected
      String folderPrefix = canonicalFolder.endsWith(File.separator) ? canonicalFolder : canonicalFolder + File.separator;
      if (!canonicalPath.equals(canonicalFolder) && !canonicalPath.startsWith(folderPrefix)) {
        WRITING_OUTSIDE_TARGET_FOLDER.logAndThrow(logger);
      }
    }
  }
  
}
