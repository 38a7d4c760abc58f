package oracle.spatial.geocoder.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Logger class used to print out logs. It is design to replace 
* the use of System.err and System.out messages.
* This class allows to log time and thread id for a better log analysis.
* 6 levels of logs are defined ("finest", "debug", "info", "warning",
* "error" and "fatal").
*/
public class Logger 
{  
  /**
   * Larger numbers are more severe. A call is logged only when the logger's level is at or below
   * the call's level. So the default LEVEL_INFO (4) keeps info, warn, error and fatal, and drops
   * debug (3) and finest (0).
   */
  public final static int LEVEL_FATAL  = 9; 
  public final static int LEVEL_ERROR  = 7; 
  public final static int LEVEL_WARN   = 5; 
  public final static int LEVEL_INFO   = 4; 
  public final static int LEVEL_DEBUG  = 3; 
  public final static int LEVEL_FINEST = 0; 
  
  public final static int LOG_THREAD_NAME = 1; 
  public final static int LOG_TIME         = 2;
  /**
   * Matches one or more digits in braces, such as {0} or {12}. Text like {a} or {} is left as it
   * is.
   */
  public static final Pattern CURLYBRACES_NUMBERS_PATTERN = Pattern.compile("\\{\\d+\\}");
  
  /**
   * Maps each logger name to its Logger. Hashtable rejects null keys, so getLogger(null) throws
   * NullPointerException.
   */
  static Hashtable globalLoggers = new Hashtable(37);
  static int       globalLevel   = LEVEL_INFO;
  static int       globalFlags   = 0;
  static PrintStream[] globalHandlers = new PrintStream[]{System.out};
  
  /**
   * These are copied from the globals when the instance is created. A later setGlobalLevel or
   * setGlobalFlags reaches the logger only while it is registered in globalLoggers.
   */
  int mLevel         = globalLevel;
  int mFlags         = globalFlags;
  PrintStream[] mHandlers = new PrintStream[]{System.out};
  String mName       = "global";
    
  /**
  * get a new instance of Logger.
  */
  protected Logger() {}
  
  /**
  * get a new Logger
  * @param name Logger name
  * @return new Logger
  */
  public static Logger getLogger(String name)
  {
    Logger logger       = new Logger();
    logger.mName        = name;
    // The logger gets its own copy of the global stream list. A later setGlobalOutputStream or
    // addGlobalOutputStream reaches it only through the loops over registered loggers.
    logger.mHandlers    = new PrintStream[globalHandlers.length];
    for(int i=0;i<globalHandlers.length;i++) {
      logger.mHandlers[i] = globalHandlers[i];  
    }
    // A second logger with the same name replaces the first in the registry. The older instance
    // keeps working but no longer receives global or prefix settings.
    globalLoggers.put(name,logger);
    
    return logger;
  }
  
  /**
  * get a new Logger with a name and a level
  * @param name Logger name
  * @param maxLevel defines the max log level (can be:
  * LEVEL_FATAL, LEVEL_ERROR, LEVEL_WARN, LEVEL_INFO, LEVEL_DEBUG, LEVEL_FINEST)
  * @return new Logger
  */
  public static Logger getLogger(String name, int maxLevel)
  {
    Logger logger       = new Logger();
    logger.mName        = name;
    // This overload does not copy the global streams, so mHandlers stays at the field default of
    // System.out alone. Its flags still come from globalFlags.
    logger.mLevel       = maxLevel;
    
    globalLoggers.put(name,logger);
    
    return logger;
  }
  
  /**
  * set the global max level for all loggers.
  * @param maxLevel max level (can be:
  * LEVEL_FATAL, LEVEL_ERROR, LEVEL_WARN, LEVEL_INFO, LEVEL_DEBUG, LEVEL_FINEST).
  */
  public static void setGlobalLevel( int maxLevel )
  {
    globalLevel = maxLevel;
    
    // set max level to the loggers
    Logger[] loggers = getAllLoggers();
    for(int i=0; i<loggers.length; i++)
    {  	
      loggers[i].mLevel = maxLevel;
    }
    	
  }
  
  /**
  * set the max level for a given set of loggers.
  * @param maxLevel max level (can be:
  * LEVEL_FATAL, LEVEL_ERROR, LEVEL_WARN, LEVEL_INFO, LEVEL_DEBUG, LEVEL_FINEST)
  * @param namePrefix prefix of the loggers
  */
  public static void setGlobalLevel( int maxLevel, String namePrefix)
  {
    // set max level to the loggers
    Logger[] loggers = getAllLoggers(namePrefix);
    // Prefix settings leave globalLevel untouched, so loggers created later still start from the
    // global level.
    for(int i=0; i<loggers.length; i++)
    {  	
      loggers[i].mLevel = maxLevel;
    }
  }
  
  /**
  * return the global level for all loggers.
  * @return max level
  */
  public static int getGlobalLevel()
  {
    return globalLevel;
  }
  
  /**
  * set the log flags which indicate what to add to the message for all
  * loggers.
  * @param flags can be : LOG_THREAD_NAME, LOG_TIME, 
  * (LOG_THREAD_NAME | LOG_TIME)
  */
  public static void setGlobalFlags( int flags)
  {
    globalFlags = flags;
       
    // set flags to the loggers
    Logger[] loggers = getAllLoggers();
  
    for(int i=0; i<loggers.length; i++)
    {  	
      loggers[i].mFlags = flags;
    }
  }
  
  /**
  * set the log flags for loggers starting with the prefix given as 
  * parameter
  * @param flags can be : LOG_THREAD_NAME, LOG_TIME, 
  * (LOG_THREAD_NAME | LOG_TIME)
  * @param namePrefix prefix of the Loggers.
  */
  public static void setGlobalFlags( int flags, String namePrefix)
  {
    // set flags to the loggers
    Logger[] loggers = getAllLoggers(namePrefix);
  
    for(int i=0; i<loggers.length; i++)
    {  	
      loggers[i].mFlags = flags;
    }
  }
      
  /**
  * return the log flags
  * @return the flag
  */
  public static int getGlobalFlags()
  {
    return globalFlags;
  }
  
  /**
  * read the global level and flags from configuration properties
  */
  public static void readGlobalConfig(Properties config)
  {
    int level = LEVEL_INFO;
    int flags = 0; 
    
    // log level
    String value = config.getProperty("log_level");
    
    if(value != null)
    {
      // Matching is case-insensitive. A missing or unknown log_level value falls back to
      // LEVEL_INFO.
      if(value.equalsIgnoreCase("FATAL"))
    	level = Logger.LEVEL_FATAL;
      else if(value.equalsIgnoreCase("ERROR"))
      	level = Logger.LEVEL_ERROR;
      else if(value.equalsIgnoreCase("WARN"))
    	level = Logger.LEVEL_WARN;
      else if(value.equalsIgnoreCase("INFO"))
    	level = Logger.LEVEL_INFO;
      else if(value.equalsIgnoreCase("DEBUG"))
    	level = Logger.LEVEL_DEBUG;
      else if(value.equalsIgnoreCase("FINEST"))
    	level = Logger.LEVEL_FINEST;
      else
        level = Logger.LEVEL_INFO;
    }
    	  
    // log flags
    value    = config.getProperty("log_thread");
    
    // log_thread wins over log_thread_name when both are present. Only the text "true", in any
    // case, turns a flag on.
    if(value == null)
      value    = config.getProperty("log_thread_name");
    
    String timeValue = config.getProperty("log_time");
    if(value != null && value.equalsIgnoreCase("true"))
      flags |= Logger.LOG_THREAD_NAME;
    if(timeValue != null && timeValue.equalsIgnoreCase("true"))
      flags |= Logger.LOG_TIME;
    
    // This resets every registered logger, overriding levels and flags that were set individually
    // or by prefix.
    setGlobalLevel(level);
    setGlobalFlags(flags);
  }
  
  /**
  * set the PrintStream
  * @param ps PrintStream
  */
  public static void setGlobalOutputStream(PrintStream ps)
  {
    // This replaces the list rather than appending to it. A null ps is kept here as a one-element
    // array, and print skips null entries, so loggers created later write nowhere.
    globalHandlers = new PrintStream[1];
    globalHandlers[0] = ps;
    
    // set stream to the loggers
    Logger[] loggers = getAllLoggers();
    for(int i=0; i<loggers.length; i++)
    {
      loggers[i].setOutputStream(ps);
    }
  }
  
  public static void setGlobalOutputStream(PrintStream ps, String namePrefix)
  {
    // set stream to the loggers
    Logger[] loggers = getAllLoggers(namePrefix);
    for(int i=0; i<loggers.length; i++)
    {
      loggers[i].setOutputStream(ps);
    }
  }
  
  /**
  * add a global PrintStream
  * @param ps PrintStream which must not be doubled
  * @return number of active PrintStreams
  */
  public static int addGlobalOutputStream(PrintStream ps)
  {
    // create a new array with this additional handler
    PrintStream[] newHandlers = new PrintStream[globalHandlers.length+1];
    // Nothing removes duplicates, so a stream added twice gets every line twice.
    System.arraycopy(globalHandlers,0,newHandlers,0,globalHandlers.length);
    newHandlers[globalHandlers.length] = ps;
    globalHandlers = newHandlers;
    
    // add stream to loggers
    Logger[] loggers = getAllLoggers();
    for(int i=0; i<loggers.length; i++)
    {
      loggers[i].addOutputStream(ps);
    }
    
    return globalHandlers.length;
  }
  
  public static int addGlobalOutputStream(PrintStream ps, String namePrefix)
  {   
    // add stream to loggers
    Logger[] loggers = getAllLoggers(namePrefix);
    for(int i=0; i<loggers.length; i++)
    {
      loggers[i].addOutputStream(ps);
    }
    
    return globalHandlers.length;
  }
  
  /**
  * log a fatal error.
  * @param msg Message to log
  * @param resources Resources to include in the message 
  */
  public void fatal(String msg, String[] resources)
  { 
    // The level check comes before any formatting, so a filtered call never builds the message,
    // substitutes resources or renders a stack trace.
    if(mLevel>Logger.LEVEL_FATAL) return;
    print("FATAL",msg,resources); 
  }
  
  /**
  * log a fatal error.
  * @param msg Message to log
  */
  public void fatal(String msg)
  {
    if(mLevel>Logger.LEVEL_FATAL) return;
    print("FATAL",msg);    
  }
  
  public void fatal(Exception e)
  {
    if(mLevel>Logger.LEVEL_FATAL) return;
    print("FATAL",dumpException(e));
  }
  
  /**
  * log a fatal error with the class and method name.
  */
  public void fatal(String msg, String classname, String methodname)
  {
    if(mLevel>Logger.LEVEL_FATAL) return;
    print("FATAL",msg,classname,methodname);
  }
  
  /**
  * log an error.
  * @param msg Message to log
  * @param resources Resources to include in the message 
  */
  public void error(String msg, String[] resources)
  {
    if(mLevel>Logger.LEVEL_ERROR) return;      
    print("ERROR",msg,resources); 
  }
  
  public void error(String msg)
  {
    if(mLevel>Logger.LEVEL_ERROR) return;      
    print("ERROR",msg); 
  }
  
  /**
  * log an error.
  */
  public void error(String msg, String classname, String methodname)
  {
    if(mLevel>Logger.LEVEL_ERROR) return;
    print("ERROR",msg,classname,methodname);   
  }
  
  /**
  * log an error.
  */
  public void error(Exception e)
  {
    if(mLevel>Logger.LEVEL_ERROR) return;	
    print("ERROR",dumpException(e));
  }
  
  /**
  * log a warning.
  * @param msg Message to log
  * @param resources resources to include in the message  
  */
  public void warn(String msg, String[] resources)
  {
    if(mLevel>Logger.LEVEL_WARN) return;      
    print("WARN",msg,resources); 
  }
  
  public void warn(String msg)
  {
    if(mLevel>Logger.LEVEL_WARN) return;
    print("WARN",msg);
  }
  
  /**
  * log a warning.
  * @param msg Message to log
  */
  public void warn(String msg, String classname, String methodname)
  {
    if(mLevel>Logger.LEVEL_WARN) return;
    print("WARN",msg,classname,methodname);   
  }
  
  /**
  * log a warning.
  * @param e Exception to log
  */
  public void warn(Exception e)
  {
    if(mLevel>Logger.LEVEL_WARN) return;	
    print("WARN",dumpException(e));
  }
  
  /**
  * log notice.
  * @param msg Message to log
  * @param resources resources to include in the message  
  */
  public void info(String msg, String[] resources)
  {
    if(mLevel>Logger.LEVEL_INFO) return;      
    print("INFO",msg,resources); 
  }
  
  public void info(String msg)
  {
    if(mLevel>Logger.LEVEL_INFO) return;
    print("INFO",msg);   
  }
  
  /**
  * log notice.
  * @param msg Message to log
  */
  public void info(String msg, String classname, String methodname)
  {
    if(mLevel>Logger.LEVEL_INFO) return;
    print("INFO",msg,classname,methodname);   
  }
  
  /**
  * log notice.
  * @param e Exception to log
  */
  public void info(Exception e)
  {
    if(mLevel>Logger.LEVEL_INFO) return;	
    print("INFO",dumpException(e));
  }
  
  /**
  * log debug information.
  * @param msg Message to log
  * @param resources resources to include in the message  
  */
  public void debug(String msg, String[] resources)
  {
    if(mLevel>Logger.LEVEL_DEBUG) return;      
    print("DEBUG",msg,resources); 
  }
  
  public void debug(String msg)
  {
    if(mLevel>Logger.LEVEL_DEBUG) return;
    print("DEBUG",msg);   
  }
  
  /**
  * log debug information.
  * @param msg Message to log
  */
  public void debug(String msg, String classname, String methodname)
  {
    if(mLevel>Logger.LEVEL_DEBUG) return;
    print("DEBUG",msg,classname,methodname);   
  }
  
  /**
  * log debug information.
  * @param e Exception to log
  */
  public void debug(Exception e)
  {
    if(mLevel>Logger.LEVEL_DEBUG) return;	
    print("DEBUG",dumpException(e));
  }
  
  /**
  * log details.
  * @param msg Message to log
  * @param resources resources to include in the message  
  */
  public void finest(String msg, String[] resources)
  {
    if(mLevel>Logger.LEVEL_FINEST) return;      
    print("FINEST",msg,resources); 
  }
  
  public void finest(String msg)
  {
    if(mLevel>Logger.LEVEL_FINEST) return;          
    print("FINEST",msg);
  }
  
  /**
  * log details.
  * @param msg Message to log
  */
  public void finest(String msg, String classname, String methodname)
  {
    if(mLevel>Logger.LEVEL_FINEST) return;
    print("FINEST",msg,classname,methodname);   
  }
  
  /**
  * log details.
  * @param e Exception to log
  */
  public void finest(Exception e)
  {
    if(mLevel>Logger.LEVEL_FINEST) return;	
    print("FINEST",dumpException(e));
  }
  
  /**
  * set the max log level.
  * @param mLevel max level (can be:
  * LEVEL_FATAL, LEVEL_ERROR, LEVEL_WARN, LEVEL_INFO, LEVEL_DEBUG, LEVEL_FINEST)
  */
  public void setLevel(int mLevel)
  { this.mLevel = mLevel; }
  
  /**
  * get the max log level
  * @return the max level
  */
  public int getLevel()
  { return this.mLevel; }
  
  /**
  * set the log flags which indicate what to add to the message.
  * @param flags can be : LOG_THREAD_NAME, LOG_TIME, (LOG_THREAD_NAME | LOG_TIME)
  */
  public void setFlags(int flags)
  { this.mFlags = flags; }
  
  /**
  * return the log flags
  * @return the flag
  */
  public int getFlags()
  {
    return this.mFlags;
  }
  
  /**
  * set the PrintStream
  * @param ps PrintStream
  */
  public void setOutputStream(PrintStream ps)
  { 
    // A null stream silences this logger by leaving it with no handlers at all.
    if(ps == null)
    {
      this.mHandlers = new PrintStream[0];
      return;
    }
    
    this.mHandlers = new PrintStream[1];
    this.mHandlers[0] = ps;
  }
  
  /**
  * add a PrintStream
  * @param ps PrintStream which must not be doubled
  * @return number of active PrintStreams
  */
  public int addOutputStream(PrintStream ps)
  { 
    // create a new array with this additional handler
    PrintStream[] newHandlers = new PrintStream[mHandlers.length+1];
    System.arraycopy(mHandlers,0,newHandlers,0,mHandlers.length);
    newHandlers[mHandlers.length] = ps;
    mHandlers = newHandlers;
    
    return mHandlers.length;
  }
  
  /**
  * format the message depending on the flag value and print it to
  * every non-null output stream.
  */
  private void print(String severity, String msg)
  {
  	
    String message = null;
  
    // Dates print with Date.toString() in the default time zone. A nonzero flags value with
    // neither bit set, such as 4, matches no branch, and the text "null" is printed.
    if(mFlags == 0)
      message = "[" + mName + ", " + severity + "] " + msg;
    else if((mFlags & Logger.LOG_TIME) != 0 && (mFlags & Logger.LOG_THREAD_NAME) != 0)
      message = "[" + mName + ", " + new Date() + ",#" + Thread.currentThread().getName() + ", " + severity + "] " + msg;
    else if((mFlags & Logger.LOG_THREAD_NAME) != 0)
      message = "[" + mName + ", #" + Thread.currentThread().getName() + "," + severity + "] " + msg;
    else if((mFlags & Logger.LOG_TIME) != 0)
      message = "[" + mName + ", " + new Date() + ", " + severity + "] " + msg;
      
    for(int i=0;i<mHandlers.length; i++)
    { 
      if(mHandlers[i] != null) 
      {
        mHandlers[i].println(message);
        // Flushing after every line makes each entry visible at once, even on buffered streams.
        mHandlers[i].flush();
      }
    }
  }
  
  /**
  * format the message with its resources depending on the flag value and
  * print it to every non-null output stream.
  */
  private void print(String severity, String msg, String[] resources)
  {
  
    String message = null;
    
    String log = replaceForResources(msg, resources);
    
    if(mFlags == 0)
      message = "[" + mName + ", " + severity + "] " + log;
    else if((mFlags & Logger.LOG_TIME) != 0 && (mFlags & Logger.LOG_THREAD_NAME) != 0)
      message = "[" + mName + ", " + new Date() + ",#" + Thread.currentThread().getName() + ", " + severity + "] " + log;
    else if((mFlags & Logger.LOG_THREAD_NAME) != 0)
      message = "[" + mName + ", #" + Thread.currentThread().getName() + "," + severity + "] " + log;
    else if((mFlags & Logger.LOG_TIME) != 0)
      message = "[" + mName + ", " + new Date() + ", " + severity + "] " + log;
      
    for(int i=0;i<mHandlers.length; i++)
    {
      if(mHandlers[i] != null)
      {
        mHandlers[i].println(message);
        mHandlers[i].flush();
      }
    }
  }
  
  // each {n} placeholder is replaced, in order of appearance, by the next resource
  private static String replaceForResources(String msg, String[] resources)
  {   
    StringBuilder msgBuf= new StringBuilder();
    int i = 0;
    
    int startIdx = 0;
    // A null msg throws NullPointerException here. A null resources array only throws once a
    // placeholder is found.
    Matcher matcher = CURLYBRACES_NUMBERS_PATTERN.matcher(msg);

    while (matcher.find()) {
      // Placeholder digits are ignored, and each match takes the next resource wrapped in ">>" and
      // "<<". For example, "{1} then {0}" with {"a", "b"} gives ">>a<< then >>b<<". Fewer
      // resources than placeholders throws ArrayIndexOutOfBoundsException, and extra resources are
      // dropped.
      msgBuf.append(msg,startIdx,matcher.start()).append(">>").append(resources[i++]).append("<<");
      startIdx = matcher.end();
    }

    // Copies the text after the last placeholder, or the whole message when there is no
    // placeholder.
    if(startIdx < msg.length()) {
      msgBuf.append(msg, startIdx, msg.length()); 
    }
    return msgBuf.toString();
  }
  
  /**
  * format the message with class and method name depending on the flag
  * value and print it to every non-null output stream.
  */
  private void print(String severity, String msg, String classname, String methodname)
  {
  
    String message = null;
    // This variant shows classname::methodname in place of the logger name.
    if(mFlags == 0)
      message = "[" + classname + "::" + methodname + ", " + severity + "] " + msg;
    else if((mFlags & Logger.LOG_TIME) != 0 && (mFlags & Logger.LOG_THREAD_NAME) != 0)
      message = "[" + classname + "::" + methodname + ", " + new Date() + ", #" + Thread.currentThread().getName() + ", " + severity + "] " + msg;
    else if((mFlags & Logger.LOG_THREAD_NAME) != 0)
      message = "[" + classname + "::" + methodname + ", #" + Thread.currentThread().getName() + ", " + severity + "] " + msg;
    else if((mFlags & Logger.LOG_TIME) != 0)
      message = "[" + classname + "::" + methodname + ", " + new Date() + ", " + severity + "]" + msg;
      
    for(int i=0;i<mHandlers.length; i++)
    { 
      if(mHandlers[i] != null)
      {
        mHandlers[i].println(message);
        mHandlers[i].flush();
      }
    }
  }
  
  private static Logger[] getAllLoggers()
  {
    Collection values = globalLoggers.values();

    Logger[] result = new Logger[0];
    // The result is a snapshot array, so callers loop over a copy and not over the live Hashtable
    // view.
    result = (Logger[])values.toArray(result);
       
    return result;
  }
  
  private static Logger[] getAllLoggers(String prefix)
  {
    ArrayList list = new ArrayList(10);
    
    String name;

    Enumeration keys = globalLoggers.keys();
	while(keys.hasMoreElements())
	{
      name = (String) keys.nextElement();
      // indexOf(prefix) == 0 is a starts-with test. An empty prefix matches every logger, and a
      // null prefix throws NullPointerException.
      if(name != null && name.indexOf(prefix) == 0)
      {
        list.add(globalLoggers.get(name));
      }
    }
    
    Logger[] result = new Logger[0];
    result = (Logger[])list.toArray(result);
    
    return result;
  }
  
  /**
   * A null e throws NullPointerException.
   */
  private static String dumpException(Exception e) 
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    // Closing the PrintWriter flushes it into the StringWriter before the text is read. The result
    // is the full multi-line trace, causes included.
    pw.close();
    return sw.toString();
  }
  
}
