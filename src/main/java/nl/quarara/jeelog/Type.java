package nl.quarara.jeelog;

/**
 * One element of a parsed line definition: literal text (type 0) or a field code.
 */
public class Type
{
    private int    type;
    private String string;

    public Type( String _string )
    {
        type   = 0;
        string = _string;
    }

    /**
     * A field code element; its string stays null, so getString returns null.
     */
    public Type( int _type )
    {
        type = _type;
    }

    public int getType()
    {
        return type;
    }

    public String getString()
    {
        return string;
    }
}
