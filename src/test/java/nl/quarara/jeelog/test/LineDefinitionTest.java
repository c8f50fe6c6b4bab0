/*
 * Checks how each LineDefinition field code is rendered, using a template that shows every field
 * between bars and a captured logger.
 */
package nl.quarara.jeelog.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

import nl.quarara.jeelog.Log;

public class LineDefinitionTest
{
    private CapturedLogger lines = new CapturedLogger();

    @Before
    public void settings()
    {
        Properties properties = new Properties();
        properties.setProperty( "InfoLevel", "INFO" );
        properties.setProperty( "LineDefinition", "<%{CLASS}%|%{CLASS_COMPACT}%|%{METHOD}%|%{METHOD_COMPACT1}%|%{METHOD_COMPACT2}%|"
                                                + "%{THREAD}%|%{THREAD_LOCAL}%|%{MESSAGETYPE}%|%{NO_SUCH_FIELD}%|%{MESSAGE}%>" );
        Log.setProperties( properties );
        new Log().setLogger( lines );
    }

    @Test
    public void fieldsLandWhereTheTemplatePutsThem()
    {
        Log.setThreadLocale( "shop" );
        // The line number of the next statement, where Log.info is called, which the class, method
        // and compact fields report.
        int line = new Throwable().getStackTrace()[0].getLineNumber() + 1;
        Log.info( "message" );

        String method = getClass().getName() + ".fieldsLandWhereTheTemplatePutsThem";
        String thread = Thread.currentThread().getName();
        // The expectation pads the short method form to 40 characters, both thread fields to 11
        // and the level to 7.
        assertEquals( "<" + getClass().getName() + "|LineDefinitionTest|"
                      + method + "(LineDefinitionTest.java:" + line + ")|" + method + "(" + line + ")|"
                      + String.format( "%-40s|%-11s|%-11s|", "LineDefinitionTest.fieldsLandWhereTheTemplatePutsThem(" + line + ")", thread, "shop" )
                      + "INFO   ||message>", lines.out.get( 0 ) );
    }

    @Test
    public void timeFieldsAndUnclosedField()
    {
        // The template ends in an unclosed field; the expected line ends at the message, so the
        // literal text before that field is dropped too.
        Log.buildLogLineDefinitionArray( "%{DATE}% %{TIME}%|%{TIMESTAMP}%|%{TIME_MS}%|%{MESSAGE}%| dropped %{MESSAGE" );
        Log.info( "message" );
        // The date fields are matched by shape only, since their values depend on the clock; the
        // fraction after the seconds may be padded with spaces.
        assertTrue( lines.out.get( 0 ), lines.out.get( 0 ).matches( "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|"
                                                                     + "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ *\\|"
                                                                     + "\\d\\d:\\d\\d:\\d\\d\\.\\d{1,3} *\\|message" ) );
    }
}
