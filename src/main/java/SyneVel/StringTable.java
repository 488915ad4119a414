package SyneVel;

import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's texts, read from one resource: one string a line, and the index is the line number.
 * "NULL" stands on the lines that no code reads.
 */
public class StringTable
{
    private Vector lines = new Vector();

    public StringTable(String name)
    {
        try
        {
            InputStreamReader in = new InputStreamReader(getClass().getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
            {
                if (c == '\n')
                {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                else if (c != '\r') line.append((char)c);
            }
            // A last line without '\n' still counts; the empty rest after a final '\n' does not.
            if (line.length() > 0) lines.addElement(line.toString());
            in.close();
        }
        catch (Exception e)
        {
            // Lines read so far stay; getString past them throws ArrayIndexOutOfBoundsException.
            System.out.println("Error loading strings " + name);
        }
    }

    public String getString(int index)
    {
        return (String)lines.elementAt(index);
    }
}
