/*
 * Provides a static logging facade: callers ask error(), warn(), info() or debug() whether a level
 * is on and pass messages to the same-named methods. Those methods filter each message by level,
 * by the calling class and by a per-thread value, then format it and hand the text to a pluggable
 * Logger. Settings come from a jeeLog.properties resource, loaded once in the static initializer,
 * from setProperties, or again after a FileListener thread sees the file change and sets
 * reloadProperties, which the next write() acts on. A line pattern is parsed into a list of Type
 * tokens, and write() walks that list to build each line. Items that need the caller's class or
 * method are read from stack trace text taken when the message is logged. All configuration lives
 * in shared static fields, so a change is seen by every thread.
 */
package nl.quarara.jeelog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nl.quarara.websphere.WebSphereHelper;

public class Log
{
    /**
     * Holds one value per thread, shown by the THREAD_LOCAL item and matched by the thread-local
     * include and exclude lists. Because it is inheritable, a thread started later copies its
     * parent's value when it is created.
     */
    private static InheritableThreadLocal<Object> threadLocale= new InheritableThreadLocal<Object>();

    /**
     * A message of level L is written only when debugLevel >= L, so higher numbers are more
     * verbose and OFF (-1) lets nothing through. For example, with debugLevel INFO (2), WARN (1)
     * is written and DEBUG (3) is not.
     */
    final public static int OFF    = -1;
    final public static int ERROR  = 0;
    final public static int WARN   = 1;
    final public static int INFO   = 2;
    final public static int DEBUG  = 3;
    
    final private static String DIRECTORY = "logs";

    /**
     * Source of padding spaces: write() copies the first n of them, so each pad count must lie
     * between 0 and 255.
     */
    public static char[] blancs = new char[255];
    static {
        for ( int x=0; x<blancs.length; x++ ) blancs[x]=' ';
    }

    /**
     * Parsed line pattern, with one Type per literal piece or %{...}% item. It is rebuilt by
     * buildLogLineDefinitionArray and walked in order by write() and log(String).
     */
    private static List<Type> logLine = new ArrayList<Type>();

    public static boolean callStackNeeded         = false;     // when true use call stack
    public static boolean classLevelSelection     = false;     // when true use level different per class
    public static boolean threadLocalSelection    = false;     // when true use level different per thread

    /**
     * Holds its default 0 (ERROR) until load() runs at the end of the static initializer, which
     * sets INFO before reading InfoLevel.
     */
    public static int     debugLevel;                       // set level for logging

    public static boolean PrintErrorStackTrace    = true;

    /**
     * Prefix lists filled from the semicolon-separated IncludePathList, ExcludePathList,
     * IncludeThreadLocalList and ExcludeThreadLocalList properties; each load(Properties) clears
     * and refills all four.
     */
    public static ArrayList<String> includePaths        = new ArrayList<String>();
    public static ArrayList<String> excludePaths        = new ArrayList<String>();
    public static ArrayList<String> includeThreadLocals = new ArrayList<String>();
    public static ArrayList<String> excludeThreadLocals = new ArrayList<String>();

    /**
     * Settings read from jeeLog.properties. Properties.load adds to this object without clearing
     * it, so on a reload a key deleted from the file keeps its earlier value.
     */
    public static Properties        prop                = new Properties();

    /**
     * Non-null only while a numeric Wait property is set and the properties file exists;
     * dynamicReloadingActive() reports this.
     */
    private static FileListener      fileListener;
    private static File              file;
    /**
     * Starts true, and while it is true, classSelected and threadLocalSelected let every message
     * through. load() clears it when no file is found or after the file was read and applied; if
     * reading throws, it stays true and the next write() calls load() again. FileListener sets it
     * on a change.
     */
    private static boolean           reloadProperties    = true;
    private static boolean           currentSettingsLoadedFromFile = false;

    /**
     * Base directory for FILE logging, taken from WebSphereHelper or falling back to DIRECTORY.
     * appDir is the folder name derived from the properties file path, and together they form
     * logRoot/appDir/appDir.system.*.log.
     */
    private static String logRoot;
    private static String appDir;

    private static int               stackLevel          = 4;
    /**
     * Default sink: plain lines go to System.out and error lines to System.err. fileLogger appends
     * to files under logRoot/appDir instead. logger is whichever sink, ConsoleLogger or custom
     * Logger is currently used by write() and log(String).
     */
    private static Logger            defaultLogger = new Logger() 
                                                     {
                                                         public void error( String message )
                                                         {
                                                             System.err.println(message);
                                                         }
                                                     
                                                         public void out( String message )
                                                         {
                                                             System.out.println(message);
                                                         }
                                                     } ,
                                     fileLogger = new Logger() 
                                                  {
                                                         private PrintStream errStream, outStream;

                                                         public void error( String message )
                                                         {
                                                             try
                                                             {
                                                                 // Every call opens the file again in append mode and
                                                                 // redirects System.err to it for the whole JVM, not
                                                                 // only for this logger, then closes the stream it
                                                                 // opened on the call before.
                                                                 FileOutputStream fos =  new FileOutputStream ( logRoot + "/" + appDir + "/" + appDir + ".system.error.log", true );
                                                                 PrintStream ps = new PrintStream(fos);
                                                                 System.setErr(ps);
                                                                 if ( errStream != null ) errStream.close();
                                                                 errStream = ps;
                                                     
                                                                 System.err.println(message);
                                                             }
                                                             catch ( FileNotFoundException fnf )
                                                             {
                                                                 fnf.printStackTrace();
                                                             }
                                                         }
                                                     
                                                         public void out( String message )
                                                         {
                                                             try
                                                             {
                                                                 // Same as error(): System.out is redirected to the
                                                                 // append-mode file on every call, and the stream
                                                                 // before is closed.
                                                                 FileOutputStream fos =  new FileOutputStream ( logRoot + "/" + appDir + "/" + appDir + ".system.out.log", true );
                                                                 PrintStream ps = new PrintStream(fos);
                                                                 System.setOut(ps);
                                                                 if ( outStream != null ) outStream.close();
                                                                 outStream = ps;
                                                     
                                                                 System.out.println(message);
                                                             }
                                                             catch ( FileNotFoundException fnf )
                                                             {
                                                                 fnf.printStackTrace();
                                                             }
                                                         }
                                                     } ,
                                     logger      = defaultLogger
                  ;


    /**
     * Builds a starting line pattern, finds the log directory, then loads the properties. While
     * this runs, debugLevel still holds 0 (ERROR), so the info and warn calls here return without
     * writing. load() runs last and may replace both the pattern and the level.
     */
    static
    {
        buildLogLineDefinitionArray( "[%{MESSAGETYPE}%] %{TIME}% - %{METHOD_COMPACT2}%: %{MESSAGE}%" );
        try
        {
            logRoot = new WebSphereHelper().getLogFilePath(); 
            info(logRoot);
        }
        catch ( Throwable t )
        {
            // Any Throwable, including an Error such as a missing helper class, falls back to the
            // relative logs directory.
            warn( t.getMessage() );
            logRoot = DIRECTORY;
        }
        
        load();
    }

    /**
     * Reads jeeLog.properties from the class path into prop and applies it. The level is reset to
     * INFO first. It stays INFO when no file is found or when InfoLevel holds an unknown word; a
     * missing InfoLevel gives ERROR.
     */
    private static void load()
    {
        debugLevel = INFO;
        InputStream ip = Log.class.getClassLoader().getResourceAsStream( "jeeLog.properties" );
        if ( ip == null )
        {
            log( "No \"jeeLog.properties\" found. Log class wil use default values" );
            reloadProperties = false;
        }
        else
        {
            try
            {
                prop.load( ip );
                ip.close();
                // The properties file location is kept so FileListener can watch it and getAppDir
                // can derive the subdirectory for log files. Its URL path is decoded, keeping '+'.
                file = new File ( URLDecoder.decode( Log.class.getClassLoader().getResource( "jeeLog.properties" ).getFile().replace( "+", "%2B" ), "UTF-8" ) );
                // getAppDir throws when the path has too few segments; the catch below then
                // reports the problem and applies nothing.
                appDir = getAppDir( file );
                // The log folder is created up front so fileLogger can open its files there. A
                // failed mkdirs is reported, but the settings are still applied.
                if ( !new File( logRoot+"/"+appDir ).exists() )
                {
                    boolean success = new File( logRoot+"/"+appDir ).mkdirs();
                    if ( !success )
                    {
                        log( "Problem loading jeeLog.properties" );
                    }
                }
                load( prop );
                reloadProperties = false;
                currentSettingsLoadedFromFile = true;
            }
            catch ( Exception e )
            {
                log( "Problem loading jeeLog.properties" );
            }
        }
    }

    /**
     * Returns the path segment five places from the end, counting the file name as the last. For
     * /r/A/B/C/D/jeeLog.properties, the split gives seven entries (an empty one, r, A, B, C, D and
     * the file name), and index 2 is A. Backslashes are turned into slashes first so Windows paths
     * split the same way.
     */
    private static String getAppDir( File file )
    {
        String path = file.getAbsolutePath();
        path = path.replace('\\', '/');
        String[] parentsStrArr = path.split( "/" );
        return parentsStrArr[parentsStrArr.length - 5];
    }

    public static boolean dynamicReloadingActive()
    {
        return fileListener != null;
    }

    public static boolean currentSettingsLoadedFromFile()
    {
        return currentSettingsLoadedFromFile;
    }

    /**
     * Applies settings supplied by the caller instead of the file. The parameter shadows the
     * static prop field, which is left as it was. Wait is removed from the given object, which
     * also changes the caller's Properties, so load(Properties) stops any FileListener. With
     * reloadProperties cleared, write() keeps these settings.
     */
    synchronized public static void setProperties( Properties prop )
    {
        log( "load properties" );
        prop.remove( "Wait" );
        load( prop );
        currentSettingsLoadedFromFile = false;
        reloadProperties = false;
    }

    /**
     * Sets the calling thread's value for the THREAD_LOCAL item and the thread-local filters;
     * threads started afterwards from this thread inherit it.
     */
    public static void setThreadLocale( Object value )
    {
        threadLocale.set( value );
    }

    /**
     * Returns the calling thread's value, or null if none was set in this thread or inherited.
     */
    public static Object getThreadLocale( Object value )
    {
        return threadLocale.get();
    }

    /**
     * Routes output to an object whose public toConsole(String) and toError(String) methods are
     * called by reflection; null restores the default. logger is reset to the default before the
     * ConsoleLogger is built, so if either method is missing, the NoSuchMethodException leaves the
     * default in place. A later load(Properties) sets logger from the Logger property and replaces
     * this choice.
     */
    public static void setConsole( Object _object ) throws NoSuchMethodException
    {
        logger = defaultLogger;
        if ( _object != null )
        {
            logger = new ConsoleLogger( _object );
        }
    }

    /**
     * Null restores the default sink. As with setConsole, the next load(Properties) overwrites
     * logger from the Logger property.
     */
    public void setLogger(Logger _logger)
    {
        if ( _logger != null )
        {
            logger = _logger;
        }
        else
        {
            logger = defaultLogger;
        }
    }


    /**
     * Applies one set of properties to the static state. The flags are cleared before the line
     * pattern is parsed, because parsing sets callStackNeeded for items that need the caller, and
     * non-empty filter lists set it again afterwards. Clearing after parsing would lose the flag.
     */
    private static void load( Properties prop )
    {
        // A numeric Wait starts polling of the properties file every Wait milliseconds, or changes
        // the interval of the running listener. A blank Wait, no file or a missing file stops the
        // listener. A non-numeric Wait throws NumberFormatException, which is printed and leaves
        // any listener as it was.
        String wait = prop.getProperty( "Wait", "" ).trim();
        if ( !wait.equals( "" ) && file != null && file.exists() )
        {
            try
            {
                long w = Long.parseLong( wait );
                if ( fileListener == null )
                {
                    fileListener = new FileListener( file, w );
                }
                else
                {
                    fileListener.wait = w;
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
        else
        {
            if ( fileListener != null )
            {
                fileListener.stop();
                fileListener = null;
            }
        }

        // A missing InfoLevel means ERROR. A value matching none of the five words, compared
        // ignoring case, leaves debugLevel unchanged.
        String _debugLevel = prop.getProperty( "InfoLevel", "ERROR" ).trim();

        callStackNeeded         = false;
        classLevelSelection     = false;
        threadLocalSelection    = false;

        if ( _debugLevel.equalsIgnoreCase( "OFF" )   ) debugLevel = OFF;
        if ( _debugLevel.equalsIgnoreCase( "ERROR" ) ) debugLevel = ERROR;
        if ( _debugLevel.equalsIgnoreCase( "WARN" )  ) debugLevel = WARN;
        if ( _debugLevel.equalsIgnoreCase( "INFO" )  ) debugLevel = INFO;
        if ( _debugLevel.equalsIgnoreCase( "DEBUG" ) ) debugLevel = DEBUG;

        // Only FALSE, ignoring case and surrounding spaces, turns stack traces off; any other
        // value keeps them on.
        PrintErrorStackTrace = !prop.getProperty( "PrintErrorStackTrace", "TRUE" ).trim().equalsIgnoreCase( "FALSE" );
        buildLogLineDefinitionArray( prop.getProperty( "LineDefinition", "[%{MESSAGETYPE}%\t] [%{TIMESTAMP}%] - %{MESSAGE}%" ) );

        // StringTokenizer returns no empty tokens and does not trim them.
        // IncludePathList=com.a;com.b gives the prefixes com.a and com.b, but a space after a
        // semicolon becomes part of the next prefix.
        StringTokenizer includesClasses     = new StringTokenizer( prop.getProperty( "IncludePathList", "" ), ";" );
        StringTokenizer excludesClasses     = new StringTokenizer( prop.getProperty( "ExcludePathList", "" ), ";" );
        StringTokenizer includesThreadLocals = new StringTokenizer( prop.getProperty( "IncludeThreadLocalList", "" ), ";" );
        StringTokenizer excludesThreadLocals = new StringTokenizer( prop.getProperty( "ExcludeThreadLocalList", "" ), ";" );

        String next;

        includePaths.clear();
        excludePaths.clear();
        includeThreadLocals.clear();
        excludeThreadLocals.clear();

        while ( includesClasses.hasMoreTokens() )
        {
            next = includesClasses.nextToken();
            if ( !next.equals("") ) includePaths.add( next );
        }

        while ( excludesClasses.hasMoreTokens() )
        {
            next = excludesClasses.nextToken();
            if ( !next.equals("") ) excludePaths.add( next );            
        }

        while ( includesThreadLocals.hasMoreTokens() )
        {
            next = includesThreadLocals.nextToken();
            if ( !next.equals("") ) includeThreadLocals.add( next );
        }

        while ( excludesThreadLocals.hasMoreTokens() )
        {
            next = excludesThreadLocals.nextToken();
            if ( !next.equals("") ) excludeThreadLocals.add( next );
        }

        // Class filtering needs the caller's class, so it also turns on stack capture.
        if ( includePaths.size() > 0 || excludePaths.size() > 0 )
        {
            classLevelSelection = true;
            callStackNeeded     = true;
        }
        if ( includeThreadLocals.size() > 0 || excludeThreadLocals.size() > 0 )
        {
            threadLocalSelection = true;
        }
        
        // Only the exact, case-sensitive value FILE selects fileLogger; any other value, or no
        // Logger key, selects the console default.
        String logProp =  prop.getProperty( "Logger", "DEFAULT" ).trim();
        if ( logProp.equals("FILE") )
        {
            logger = fileLogger;
        }
        else
        {
            logger = defaultLogger;            
        }
    }

    /**
     * Splits a pattern into literal text and %{NAME}% items, matching names ignoring case and
     * surrounding spaces. For [%{MESSAGETYPE}%] %{TIME}%, the list becomes literal [, item 7,
     * literal "] ", item 2 and an empty literal for the remaining text. Unknown names are dropped.
     * A %{ without a later }% ends parsing, losing that text and everything after it. Items that
     * need the caller's class or method set callStackNeeded. The class lock keeps write() from
     * reading the list while it is rebuilt.
     */
    synchronized public static void buildLogLineDefinitionArray( String lineDefinition )
    {        
        logLine.clear();
        int x;
        int y;

        while ( true )
        {
            x = lineDefinition.indexOf( "%{" );
            if ( x < 0 )
            {
                logLine.add( new Type( lineDefinition ) );
                break;
            }
            y = lineDefinition.indexOf( "}%", x );
            if ( y < 0 ) break;
            if ( x!=0 ) logLine.add( new Type( lineDefinition.substring( 0, x ) ) );

            String lineItem = lineDefinition.substring( x + 2, y ).trim();
            lineDefinition  = lineDefinition.substring( y + 2 );

            if ( lineItem.equalsIgnoreCase( "CLASS" ) )
            {
                logLine.add( new Type( 4 ) );
                callStackNeeded = true;
            }
            else
            if ( lineItem.equalsIgnoreCase( "DATE" ) )
            {
                logLine.add( new Type( 1 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "MESSAGE" ) )
            {
                logLine.add( new Type( 6 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "MESSAGETYPE" ) )
            {
                logLine.add( new Type( 7 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "METHOD" ) )
            {
                logLine.add( new Type( 5 ) );
                callStackNeeded = true;
            }
            else
            if ( lineItem.equalsIgnoreCase( "TIME" ) )
            {
                logLine.add( new Type( 2 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "TIMESTAMP" ) )
            {
                logLine.add( new Type( 3 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "THREAD" ) )
            {
                logLine.add( new Type( 12 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "THREAD_LOCAL" ) )
            {
                logLine.add( new Type( 14 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "CLASS" ) )
            {
                logLine.add( new Type( 4 ) );
                callStackNeeded = true;
            }
            else
            if ( lineItem.equalsIgnoreCase( "CLASS_COMPACT" ) )
            {
                logLine.add( new Type( 9 ) );
                callStackNeeded = true;
            }
            else
            if ( lineItem.equalsIgnoreCase( "TIME_MS" ) )
            {
                logLine.add( new Type( 8 ) );
            }
            else
            if ( lineItem.equalsIgnoreCase( "METHOD_COMPACT1" ) )
            {
                logLine.add( new Type( 10 ) );
                callStackNeeded = true;
            }
            else
            if ( lineItem.equalsIgnoreCase( "METHOD_COMPACT2" ) )
            {
                logLine.add( new Type( 11 ) );
                callStackNeeded = true;
            }
        }
    }

    /**
     * Lets a caller skip building a message: returns true when the level is on and the calling
     * class and thread pass the filters. logable() makes its own stack trace, so the caller sits
     * at the same depth as in log().
     */
    public static boolean error()
    {
        return debugLevel >= ERROR && logable( ERROR );
    }

    public static boolean warn()
    {
        return debugLevel >= WARN && logable( WARN );
    }

    public static boolean info()
    {
        return debugLevel >= INFO && logable( INFO );
    }

    public static boolean debug()
    {
        return debugLevel >= DEBUG && logable( DEBUG );
    }

    /**
     * Applies the filters without writing. The thread-local filter never blocks ERROR, but the
     * class filter blocks any level. If the stack text cannot be parsed into a class name, only
     * ERROR is allowed.
     */
    private static boolean logable( int level )
    {
        if ( threadLocalSelection && level > ERROR && !threadLocalSelected() ) return false;
        if ( classLevelSelection )
        {
            try
            {
                StringWriter sw = new StringWriter();
                // The trace is rendered to text and parsed, so getMethodInfo depends on the
                // printed layout of stack frames.
                new Throwable().printStackTrace( new PrintWriter( sw ) );
                String callStack = sw.toString();
                if ( classSelected( getClassName( callStack ) ) )
                {
                    return true;
                }
                else return false;
            }
            catch ( Exception e )
            {
            return level==ERROR;
            }
        }
        return true;
    }

    /**
     * Returns false when a filter blocks the message, and true once it has been written, including
     * by the fallback below. ERROR lines go to logger.error and all other lines to logger.out.
     */
    private static boolean log( int level, String type, String message )
    {
        if ( threadLocalSelection && level > ERROR && !threadLocalSelected() ) return false;

        // Stays null unless callStackNeeded is set. A stack-based item reached without a trace
        // throws, and write() catches that per item.
        String callStack = null;
        try
        {
            if ( callStackNeeded )
            {
                StringWriter sw = new StringWriter();
                new Throwable().printStackTrace( new PrintWriter( sw ) );
                callStack = sw.toString();
            }

            if ( classLevelSelection  && !classSelected( getClassName( callStack ) ) )
            {
                return false;
            }
            if ( level==ERROR )
            {
                error( type, callStack, message );
            }
            else
            {
                out  ( type, callStack, message );
            }
        }
        catch ( Exception e )
        {
            // If stack parsing or writing threw, the message is still emitted, unformatted, as
            // TYPE: message.
            String msg = type + ": " + message;
            if ( level==ERROR )
            {
                if ( logger != null ) 
                {
                    logger.error( msg );
                }
                else
                {
                    System.err.println( msg );
                }
            }
            else
            {
                if ( logger != null ) 
                {
                    logger.out( msg );
                }
                else
                {
                    System.out.println( msg );
                }
            }
        }
        return true;
    }

    /**
     * Logs the exception as its short class name and message, so an IOException with message disk
     * full becomes IOException: disk full. The trace is printed to System.err only when the line
     * passed the filters and PrintErrorStackTrace is on. InvocationTargetExceptions are unwrapped
     * first, so the trace shows the exception thrown inside the reflected call. With the FILE
     * logger, the error line just written has redirected System.err, so the trace lands in the
     * same file.
     */
    public static void error( Exception e )
    {
        if ( debugLevel < ERROR ) return;

        if ( log( ERROR, "ERROR", getMessage( e ) ) && PrintErrorStackTrace )
        {
            Throwable t = e;
            while ( t instanceof InvocationTargetException )
            {
                t = ( ( InvocationTargetException ) t ).getTargetException();
            }
            t.printStackTrace();
        }
    }

    /**
     * Written at ERROR whenever debugLevel is ERROR or higher; with OFF it is skipped.
     */
    public static void error( String message )
    {
        if ( debugLevel < OFF ) return;

            if ( debugLevel >= ERROR )
            {
                log( ERROR, "ERROR", message );
            }
    }

    /**
     * Written at WARN when debugLevel is WARN or higher, subject to the class and thread filters
     * in log().
     */
    public static void warn( String message )
    {
        if ( debugLevel < WARN ) return;

            if ( debugLevel >= WARN )
            {
                log( WARN, "WARN", message );
            }
    }

    /**
     * Written at INFO when debugLevel is INFO or higher, subject to the same filters.
     */
    public static void info( String message )
    {
        if ( debugLevel < INFO ) return;

            if ( debugLevel >= INFO )
            {
                log( INFO, "INFO", message );
            }
    }

    /**
     * Written only when debugLevel is DEBUG, subject to the same filters.
     */
    public static void debug( String message )
    {
        if ( debugLevel < DEBUG ) return;

            if ( debugLevel >= DEBUG )
            {
                log( DEBUG, "DEBUG", message );
            }
    }

    /**
     * Both delegate to write(). The flag chooses between logger.error and logger.out, and decides
     * whether a formatting failure's trace is printed.
     */
    private static void out( String type, String callStack, String message )
    {
        write( type, callStack, message, false );
    }

    private static void error( String type, String callStack, String message )
    {
        write( type, callStack, message, true );
    }

    /**
     * Builds one line by walking logLine and sends it to the current logger. A pending reload runs
     * first, under the class lock, so the new pattern and sink already apply to this line. Each
     * item has its own catch, so a failing item is left out while the rest of the line is kept,
     * and the first failure is remembered in ex.
     */
    synchronized private static void write( String messagetype, String callStack, String message, boolean error )
    {
        if ( reloadProperties ) load();

        StringBuffer buffer = new StringBuffer();
        Iterator<Type> iterator = logLine.iterator();
        Exception ex = null;

        while ( iterator.hasNext() )
        {
            Type typeObj = iterator.next();
            int type = typeObj.getType();

            switch ( type )
            {

                case 0 : // literal text
                    try
                    {
                        buffer.append( typeObj.getString() );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 4 : // CLASS
                    try
                    {
                        buffer.append( getClassName( callStack ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 1 : // DATE
                    try
                    {
                        buffer.append( new Date( System.currentTimeMillis() ).toString() );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 5 : // METHOD
                    try
                    {
                        buffer.append( getMethodInfo( callStack ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 6 : // MESSAGE
                    try
                    {
                        buffer.append( message );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 7 : // MESSAGETYPE
                    try
                    {
                        buffer.append( messagetype );
                        // Pads the type to 7 characters so messages line up; for example, INFO
                        // gets three spaces, and longer types get none.
                        buffer.append( String.copyValueOf( blancs, 0, Math.max( 0, 7-messagetype.length() ) ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 2 : // TIME
                    try
                    {
                        buffer.append( new Time( System.currentTimeMillis() ).toString() );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 8 : // TIME_MS
                    try
                    {
                        String ts = new Timestamp( System.currentTimeMillis() ).toString();
                        // Keeps the part after the space in the yyyy-mm-dd hh:mm:ss.f form, such
                        // as 10:15:30.25 (trailing fraction zeros are dropped), and pads it to 12
                        // characters, the length with three fraction digits; 10:15:30.25 gets one
                        // space.
                        String tsms = ts.substring( ts.indexOf( ' ' ) + 1 );
                        buffer.append( tsms );
                        buffer.append( String.copyValueOf( blancs, 0, 12-tsms.length() ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 3 : // TIMESTAMP
                    try
                    {
                        String ts = new Timestamp( System.currentTimeMillis() ).toString();
                        buffer.append( ts );
                        // Pads to 21 characters, the length of the yyyy-mm-dd hh:mm:ss.f form with
                        // one fraction digit; longer stamps are left as they are.
                        buffer.append( String.copyValueOf( blancs, 0, Math.max( 0, 21-ts.length() ) ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 12 : // THREAD
                    try
                    {
                        String threadName = Thread.currentThread().getName();
                        buffer.append( threadName );
                        // Thread names are padded to 11 characters, and longer names are kept
                        // whole.
                        buffer.append( String.copyValueOf( blancs, 0, Math.max( 0, 11-threadName.length() ) ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 14 : // THREAD_LOCAL
                    try
                    {
                        Object o = threadLocale.get();
                        // A thread with no value shows as empty text padded to 11 spaces.
                        String value = o == null ? "" : String.valueOf( o );
                        buffer.append( value );
                        buffer.append( String.copyValueOf( blancs, 0, Math.max( 0, 11-value.length() ) ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 9 : // CLASS_COMPACT
                    try
                    {
                        String cn = getClassName( callStack );
                        // Drops the package, so com.x.Foo becomes Foo.
                        buffer.append( cn.lastIndexOf( '.' ) < 0 ? cn : cn.substring( cn.lastIndexOf( '.' ) + 1 ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 11 : // METHOD_COMPACT2
                    try
                    {
                        // Builds ClassName.method(line) from the frame. For
                        // com.x.Foo.bar(Foo.java:12), the class is com.x.Foo and the compact name
                        // Foo; mdc1 is com.x.Foo.bar(12) and mdc2 is Foo.bar(12), padded to 40
                        // characters. A frame without a colon, such as a native method, ends in ()
                        // instead.
                        String md = getMethodInfo( callStack );
                        String cn = getClassName( callStack );
                        String cnc = cn.lastIndexOf( '.' ) < 0 ? cn : cn.substring( cn.lastIndexOf( '.' ) + 1 );
                        int x = md.indexOf( ":" );
                        String mdc1 = md.substring( 0, md.indexOf( "(" ) + 1 ) + ( x > 0 ? md.substring( x + 1 ) : ")" );
                        String mdc2 = mdc1.substring( mdc1.indexOf( cnc ) );

                        buffer.append( mdc2 );
                        buffer.append( String.copyValueOf( blancs, 0, Math.max( 0, 40-mdc2.length() ) ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;

                case 10 : // METHOD_COMPACT1
                    try
                    {
                        String md = getMethodInfo( callStack );
                        int x = md.indexOf( ":" );
                        // Same as METHOD_COMPACT2 but keeps the package, giving com.x.Foo.bar(12).
                        buffer.append( md.substring( 0, md.indexOf( "(" ) + 1 ) + ( x > 0 ? md.substring( x + 1 ) : ")" ) );
                    }
                    catch ( Exception e )
                    {
                        if ( ex==null ) ex = e;
                    }
                    break;
                default:
            }
        }

        // When an item failed and a trace exists, the caller's frames are appended to the line,
        // taken from the newline that ends the last line naming this class, and the failure is
        // then dropped.
        if ( ex != null )
        {
            try
            {
                String name = Log.class.getName();
                int x;
                if ( callStack != null && ( x = callStack.lastIndexOf( name ) ) > -1 && ( x = callStack.indexOf( "\n", x ) ) > -1 && ( x = callStack.indexOf( "\n", x ) ) > -1 )
                {
                    buffer.append( callStack.substring( x ) );
                    ex = null;
                }
            }
            catch ( Exception e )
            {
            }
        }

        if ( error )
        {
            logger.error( buffer.toString() );
        }
        else
        {
            logger.out( buffer.toString() );
        }
        
        // A failure that could not be replaced by the caller's frames has its trace printed only
        // for error lines; for other lines it is dropped.
        if ( ex != null && error )
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the caller's frame from the stack text, e.g. com.x.Foo.bar(Foo.java:12). It takes
     * line stackLevel, or the last line if the text is shorter, then moves down while the line
     * still names this class, which also skips nested classes such as Log$FileListener. Slashes
     * become dots before each test. Trimming, cutting after the first ')' and dropping everything
     * up to the space before the first dot turns \tat com.x.Foo.bar(Foo.java:12) into that result.
     * A null stack throws NullPointerException, which callers catch.
     */
    private static String getMethodInfo( String callStack )
    {
        StringTokenizer tk = new StringTokenizer( callStack, "\n" );
        String str = " ";

        int x = 0;
        while ( tk.hasMoreTokens() && x++ < stackLevel )
        {
            str = tk.nextToken();
        }

        while ((( str = str.replace( '/', '.' ) ).indexOf( "nl.quarara.jeelog.Log" ) >= 0 ) && tk.hasMoreTokens() )
        {
            str = tk.nextToken();
        }

        str = str.trim();

        x=str.indexOf( ')' );
        if ( x>0 ) str = str.substring( 0, x+1 );

        x=str.indexOf( '.' );
        if ( x>0 )
        {
            x = str.lastIndexOf( ' ', x );
            if ( x>0 ) str = str.substring( x+1 );
        }

        return str;
    }

    /**
     * Cuts the frame at the last dot before the '(', or before the last space, or before the end
     * when neither exists, so com.x.Foo.bar(Foo.java:12) gives com.x.Foo. A frame with no such dot
     * makes substring throw, which every caller catches.
     */
    private static String getClassName( String callStack )
    {
        String methodInfo = getMethodInfo( callStack );
        int x = methodInfo.lastIndexOf( "(" );
        if ( x < 0 ) x = methodInfo.lastIndexOf( " " );
        if ( x < 0 ) x = methodInfo.length();
        return methodInfo.substring( 0, methodInfo.lastIndexOf( ".", x ) );
    }

    /**
     * Matches the class against the prefix lists. When the include list is non-empty, the class
     * must start with one of its prefixes, and it must not start with any exclude prefix. With
     * include com.x and exclude com.x.internal, com.x.Foo passes while com.x.internal.Bar and
     * org.y.Baz do not. While a reload is pending, every class passes.
     */
    private static boolean classSelected( String className )
    {
        if ( reloadProperties ) return true;

        if ( includePaths.size() > 0 )
        {
            boolean include = false;
            for ( int i = 0; i < includePaths.size(); i++ )
            {
                if ( className.startsWith( includePaths.get( i ) ) )
                {
                    include = true;
                    break;
                }
            }
            if ( !include ) return false;
        }

        if ( excludePaths.size() > 0 )
        {
            boolean exclude = false;
            for ( int i = 0; i < excludePaths.size(); i++ )
            {
                if ( className.startsWith( excludePaths.get( i ) ) )
                {
                    exclude = true;
                    break;
                }
            }
            if ( exclude )
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        return true;
    }

    /**
     * Applies the same prefix rules to the string form of the thread's threadLocale value. A
     * thread with no value fails a non-empty include list but passes the exclude list. Callers
     * skip this check for ERROR.
     */
    private static boolean threadLocalSelected()
    {
        if ( reloadProperties ) return true;
        Object o = threadLocale.get();

        if ( includeThreadLocals.size() > 0 )
        {
            if ( o == null ) return false;

            boolean include = false;
            String tl = String.valueOf( o );
            for ( int i = 0; i < includeThreadLocals.size(); i++ )
            {
                if ( tl.startsWith( includeThreadLocals.get( i ) ) )
                {
                    include = true;
                    break;
                }
            }
            if ( !include ) return false;
        }

        if ( excludeThreadLocals.size() > 0 )
        {
            if ( o == null ) return true;

            boolean exclude = false;
            String tl = String.valueOf( o );
            for ( int i = 0; i < excludeThreadLocals.size(); i++ )
            {
                if ( tl.startsWith( excludeThreadLocals.get( i ) ) )
                {
                    exclude = true;
                    break;
                }
            }
            if ( exclude )
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        return true;
    }


    /**
     * Polls the properties file on its own daemon thread, which does not keep the JVM alive. The
     * first pass only records the modification time; a later, newer time sets reloadProperties, so
     * the next write() re-reads the file. debugLevel is raised to DEBUG at the same time, so until
     * that reload every level check passes, and the message that triggers it is written whatever
     * its level.
     */
    static class FileListener implements Runnable
    {
        private File file;
        private long lastmodified = 0;
        /**
         * Read on each pass, so load(Properties) can change the interval of a running listener.
         */
        public  long wait;
        public  volatile boolean active = true;

        public FileListener( File _file, long _wait )
        {
            file = _file;
            wait = _wait;
            Thread listener = new Thread( this );
            listener.setDaemon( true );
            listener.start();
        }

        /**
         * The loop ends after the current sleep; the thread is not interrupted.
         */
        public void stop()
        {
            active = false;
        }

        public void run()
        {
            Log.info( "Start listening on file " + file.getPath() + " for changes every " + wait + " milliseconds." );
            // These notices go through Log.info, so they appear only when the level is INFO or
            // higher and the filters pass.
            while ( Thread.currentThread().isAlive() && active )
            {
                if ( file.lastModified() > lastmodified )
                {
                    if ( lastmodified != 0 )
                    {
                        Log.info( "File " + file.getPath() + " changed." );
                        Log.reloadProperties = true;
                        debugLevel = DEBUG;
                    }
                    lastmodified = file.lastModified();
                }
                try
                {
                    Thread.sleep( wait );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            Log.info( "End listening on file " + file.getPath() + " for changes" );
        }
    }

    /**
     * Writes the logger's own notices, marked LOG, without level checks or filters. Only literal,
     * MESSAGE, MESSAGETYPE and the time and date items are filled in; items needing a stack or
     * thread data produce nothing. Output always goes to logger.out, and per-item failures are
     * ignored.
     */
    private static void log( String message )
    {
        StringBuffer buffer = new StringBuffer();
        Iterator<Type> iterator = logLine.iterator();

        while ( iterator.hasNext() )
        {
            Type typeObj = iterator.next();
            int type = typeObj.getType();

            switch ( type )
            {
                case 0 : // literal text
                    try
                    {
                        buffer.append( typeObj.getString() );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                case 6 : // MESSAGE
                    try
                    {
                        buffer.append( message );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                case 7 : // MESSAGETYPE
                    try
                    {
                        buffer.append( "LOG" );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                case 2 : // TIME
                    try
                    {
                        buffer.append( new Time( System.currentTimeMillis() ).toString() );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                case 8 : // TIME_MS
                    try
                    {
                        String ts = new Timestamp( System.currentTimeMillis() ).toString();
                        String tsms = ts.substring( ts.indexOf( ' ' ) + 1 );
                        buffer.append( tsms );
                        buffer.append( String.copyValueOf( blancs, 0, 12-tsms.length() ) );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                case 3 : // TIMESTAMP
                    try
                    {
                        String ts = new Timestamp( System.currentTimeMillis() ).toString();
                        buffer.append( ts );
                        buffer.append( String.copyValueOf( blancs, 0, Math.max( 0, 21-ts.length() ) ) );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                case 1 : // DATE
                    try
                    {
                        buffer.append( new Date( System.currentTimeMillis() ).toString() );
                    }
                    catch ( Exception e )
                    {
                    }
                    break;

                default:
            }
        }

        logger.out( buffer.toString() );

    }

    /**
     * Returns the class name without its package, so java.io.IOException gives IOException; a
     * class in the default package is returned whole.
     */
    static private String getShortClassName( Object obj )
    {
        String path = obj.getClass().getName();

        int x;
        if ( ( x = path.lastIndexOf( '.' ) ) == -1 ) return path;
        return path.substring( x + 1 );
    }

    /**
     * A null exception message shows as the text null, as in IOException: null.
     */
    static private String getMessage( Exception e )
    {
        return getShortClassName( e ) + ": " + e.getMessage();
    }

    /**
     * Adapts any object with public toConsole(String) and toError(String) methods to Logger
     * through reflection. The constructor looks up both methods once and throws
     * NoSuchMethodException if either is missing.
     */
    static class ConsoleLogger implements Logger 
    {
        /**
         * One argument array is reused for every call, and both methods lock it so a concurrent
         * call cannot replace the message between setting and invoking.
         */
        private Object[]            msg             = new Object[1];
        private static Class[]      parameterTypes  = 
                                                      { 
                                                          String.class 
                                                      };
        Method toError;
        Method toConsole;
        Object console;

        public ConsoleLogger( Object obj ) throws NoSuchMethodException
        {
            console = obj;
            toConsole = obj.getClass().getMethod("toConsole", parameterTypes);
            toError = obj.getClass().getMethod("toError", parameterTypes);
        }

        @Override
        public void error( String message )
        {
            synchronized ( msg )
            {
                msg[0] = message;
                try
                {
                    // Exceptions from the target arrive wrapped in InvocationTargetException and
                    // are printed rather than passed to the caller.
                    toError.invoke( console, msg );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void out( String message )
        {
            synchronized ( msg )
            {
                msg[0] = message;
                try
                {
                    toConsole.invoke( console, msg );
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    };
}
