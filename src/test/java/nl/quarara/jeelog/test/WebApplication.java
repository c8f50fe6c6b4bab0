/*
 * Writes the given text as jeeLog.properties into the web application classes folder under root,
 * creating missing folders, and returns that folder to add to a class path.
 */
package nl.quarara.jeelog.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Lays out jeeLog.properties as a web application has it: root/app/app.war/WEB-INF/classes.
 */
public class WebApplication
{
    public static File classes( File root, String properties ) throws Exception
    {
        File classes = new File( root, "app/app.war/WEB-INF/classes" );
        classes.mkdirs();
        Files.write( new File( classes, "jeeLog.properties" ).toPath(), properties.getBytes( StandardCharsets.ISO_8859_1 ) );
        return classes;
    }
}
