/*
 * Parses records of the form "id@type@argument" into fields and offers static helpers that pull
 * numbered fields out of separator-delimited strings. getFieldWithSep does the scanning, and the
 * other getters wrap it with a default separator of '^' or integer parsing with fixed fallback
 * values. split is the instance helper the constructor uses for the '@' form.
 */
package actionengine;

import java.util.Vector;

final class ParsedRecord {
    String argument;
    int type;
    int id;
    int status;

    public ParsedRecord(String record) {
      // The extra '@' lets split capture the last field. Example: "3@7@abc" becomes "3@7@abc@" and
      // then ["3", "7", "abc"]. split runs once per field here.
      record += "@";
      id = Integer.parseInt(split(record, "@")[0]);
      type = Integer.parseInt(split(record, "@")[1]);
      argument = split(record, "@")[2];
      status = -1;
    }

    public static final int parseSuffixInt(String str){
        // Skips the first three characters. Example: "abc42" gives 42; anything else after them
        // throws NumberFormatException.
        return Integer.valueOf(str.substring(3)).intValue();
    }

    public static final String getField(String s, int fieldNumber)
    {
        return getFieldWithSep(s, fieldNumber, '^');
    }

    public static final int getIntField(String s, int fieldNumber)
    {
        try
        {
            return Integer.parseInt(getField(s, fieldNumber).trim());
        }
        catch(Exception exception)
        {
            // -2 marks a missing or non-numeric field; the separator variant below uses -1
            // instead.
            return -2;
        }
    }

    public static final int getIntFieldWithSep(String s, int fieldNumber, char separator)
    {
        try
        {
            return Integer.parseInt(getFieldWithSep(s, fieldNumber, separator));
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    /**
     * Fields are numbered from 1 and returned trimmed. A number past the last field returns "".
     * Example: for "a^ b ^c", field 2 is "b" and field 4 is "".
     */
    public static final String getFieldWithSep(String s, int fieldNumber, char separator)
    {
        int previousSeparator = -1;
        for(int field = 1; ; field++)
        {
            int nextSeparator = s.indexOf(separator, previousSeparator + 1);
            if(fieldNumber == field)
            {
                if(nextSeparator != -1)
                    return s.substring(previousSeparator + 1, nextSeparator).trim();
                else
                    return s.substring(previousSeparator + 1, s.length()).trim();
            }
            if(nextSeparator == -1)
                return "";
            previousSeparator = nextSeparator;
        }
    }
    
public final String[] split(String text,String separator)
{
	Vector partList = new Vector();
	String rest = text;
	while(rest.indexOf(separator)!=-1)
	{
		partList.addElement(rest.substring(0, rest.indexOf(separator)));
		rest = rest.substring(rest.indexOf(separator)+1,rest.length());
	}
	if(partList.size()==0)return null;
	String parts[] = new String[partList.size()];
	for(int i = 0;i<parts.length;i++)
		parts[i]=(String)partList.elementAt(i);
	return parts;

}
  }
