package actionengine;

import java.util.Vector;

final class ParsedRecord {
    String name;
    int score;
    int level;
    int slot;

    public ParsedRecord(String record) {
      record += "@";
      level = Integer.parseInt(split(record, "@")[0]);
      score = Integer.parseInt(split(record, "@")[1]);
      name = split(record, "@")[2];
      slot = -1;
    }

    public static final int parseSuffixInt(String str){
        return Integer.valueOf(str.substring(3)).intValue();
    }

    public static final String getField(String s, int i)
    {
        return getFieldWithSep(s, i, '^');
    }

    public static final int getIntField(String s, int i)
    {
        try
        {
            return Integer.parseInt(getField(s, i).trim());
        }
        catch(Exception exception)
        {
            return -2;
        }
    }

    public static final int getIntFieldWithSep(String s, int i, char c)
    {
        try
        {
            return Integer.parseInt(getFieldWithSep(s, i, c));
        }
        catch(Exception exception)
        {
            return -1;
        }
    }

    public static final String getFieldWithSep(String s, int i, char c)
    {
        int j = -1;
        for(int k = 1; ; k++)
        {
            int l = s.indexOf(c, j + 1);
            if(i == k)
            {
                if(l != -1)
                    return s.substring(j + 1, l).trim();
                else
                    return s.substring(j + 1, s.length()).trim();
            }
            if(l == -1)
                return "";
            j = l;
        }
    }
    
public final String[] split(String text,String separator)
{
	Vector node = new Vector();
	String string = text;
	while(string.indexOf(separator)!=-1)
	{
		node.addElement(string.substring(0, string.indexOf(separator)));
		string = string.substring(string.indexOf(separator)+1,string.length());
	}
	if(node.size()==0)return null;
	String parts[] = new String[node.size()];
	for(int i = 0;i<parts.length;i++)
		parts[i]=(String)node.elementAt(i);
	return parts;

}
  }
