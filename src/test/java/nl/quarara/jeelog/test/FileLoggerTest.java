/*
 * Checks the FILE logger end to end: each test starts a separate JVM that runs main in a temporary
 * folder with jeeLog.properties on its class path, then reads the two files it wrote. The tests
 * differ only in whether user.install.root is passed, which moves the expected log root from
 * server/logs to logs in the working folder.
 */
package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

import nl.quarara.jeelog.Log;

/**
 * Runs main in a JVM of its own, working in a temporary folder, the way an application on the
 * server starts, and reads the files that the FILE logger wrote.
 */
public class FileLoggerTest
{
    private static final int LINES = 100;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Exits with 1 when writing more lines leaves more files open than writing the first did.
     */
    public static void main( String[] args )
    {
        // The cast holds only where the platform bean is the Unix one; elsewhere main stops with a
        // ClassCastException.
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = 0;
        for ( int x = 0; x < LINES; x++ )
        {
            Log.info( "to out" );
            Log.error( "to error" );
            // The count after the first pair of writes is the baseline, so files opened once for
            // the first lines are not taken as left open.
            if ( x == 0 ) open = system.getOpenFileDescriptorCount();
        }
        // Exit status 1 when the count rose by more than 10 over the baseline; a file left open
        // per write would add far more across the remaining 99 rounds.
        System.exit( system.getOpenFileDescriptorCount() > open + 10 ? 1 : 0 );
    }

    private void run( String... serverProperty ) throws Exception
    {
        File classes = WebApplication.classes( folder.getRoot(), "Logger=FILE\nInfoLevel=INFO\nLineDefinition=%{MESSAGETYPE}%|%{MESSAGE}%\n" );
        String classPath = new File( "target/classes" ).getAbsolutePath() + File.pathSeparator
                         + new File( "target/test-classes" ).getAbsolutePath() + File.pathSeparator + classes;
        List<String> command = new ArrayList<String>();
        command.add( System.getProperty( "java.home" ) + "/bin/java" );
        Collections.addAll( command, serverProperty );
        Collections.addAll( command, "-cp", classPath, getClass().getName() );
        // The child works in the temporary folder and shares this process's output streams;
        // waitFor returns its exit status.
        assertEquals( "exit status, 1 when files were left open", 0, new ProcessBuilder( command ).directory( folder.getRoot() ).inheritIO().start().waitFor() );
    }

    private void assertLogs( File logRoot ) throws Exception
    {
        assertEquals( Collections.nCopies( LINES, "INFO   |to out" ), Files.readAllLines( new File( logRoot, "app/app.system.out.log" ).toPath(), StandardCharsets.UTF_8 ) );
        assertEquals( Collections.nCopies( LINES, "ERROR  |to error" ), Files.readAllLines( new File( logRoot, "app/app.system.error.log" ).toPath(), StandardCharsets.UTF_8 ) );
    }

    @Test
    public void writesUnderTheServersLogRoot() throws Exception
    {
        run( "-Duser.install.root=" + new File( folder.getRoot(), "server" ) );
        assertLogs( new File( folder.getRoot(), "server/logs" ) );
    }

    @Test
    public void writesUnderLogsOutsideTheServer() throws Exception
    {
        run();
        assertLogs( new File( folder.getRoot(), "logs" ) );
    }
}
