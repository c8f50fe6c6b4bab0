/*
 * Keeps each line handed to it in one of two public lists, out or error, in arrival order, so
 * tests can compare what Log produced.
 */
package nl.quarara.jeelog.test;

import java.util.ArrayList;
import java.util.List;

import nl.quarara.jeelog.Logger;

/**
 * A caller's Logger that keeps every line it receives.
 */
public class CapturedLogger implements Logger
{
    public List<String> out   = new ArrayList<String>();
    public List<String> error = new ArrayList<String>();

    public void error( String message )
    {
        error.add( message );
    }

    public void out( String message )
    {
        out.add( message );
    }
}
