package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nl.quarara.jeelog.Log;

/**
 * Runs main in a JVM of its own, working in a temporary folder, the way an application on the
 * server starts, and reads the files that the FILE logger wrote.
 */
public class FileLoggerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public static void main( String[] args )
    {
        Log.info( "to out" );
        Log.error( "to error" );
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
        assertEquals( 0, new ProcessBuilder( command ).directory( folder.getRoot() ).inheritIO().start().waitFor() );
    }

    private void assertLogs( File logRoot ) throws Exception
    {
        assertEquals( Collections.singletonList( "INFO   |to out" ), Files.readAllLines( new File( logRoot, "app/app.system.out.log" ).toPath(), StandardCharsets.UTF_8 ) );
        assertEquals( Collections.singletonList( "ERROR  |to error" ), Files.readAllLines( new File( logRoot, "app/app.system.error.log" ).toPath(), StandardCharsets.UTF_8 ) );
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
