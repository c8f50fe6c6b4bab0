package nl.quarara.websphere;

import java.io.File;

/**
 * Finds the server's log root. WebSphere gives every JVM its profile root as the system property
 * user.install.root, and the log root is by default the logs folder under it.
 */
public class WebSphereHelper
{
    final private static String INSTALL_ROOT = "user.install.root";

    /**
     * Throws IllegalStateException when the property is absent, for instance outside the server.
     */
    public String getLogFilePath()
    {
        String root = System.getProperty( INSTALL_ROOT );
        if ( root == null )
        {
            throw new IllegalStateException( "No " + INSTALL_ROOT + " set, not running inside WebSphere" );
        }
        // Joins with the platform separator: a root of /opt/server gives /opt/server/logs on Unix.
        return new File( root, "logs" ).getPath();
    }
}
