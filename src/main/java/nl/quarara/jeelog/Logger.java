package nl.quarara.jeelog;

/**
 * Receives the finished log lines: error level lines go to error, all others to out.
 */
public interface Logger
{
    /**
     * Gets only error level lines; warn, info and debug lines go to out.
     */
    public void error( String message );

    public void out( String message );
}
