/*
 * Holds localized text in static arrays filled in two stages. loadLocale reads a language count
 * from Locale.cfg, then one pair of lines per language, and allocates the string, tag and index
 * arrays. loadLanguage(i) opens the resource named by values[i] and reads 126 strings followed by
 * 14 tag/index pairs. expandStrings then replaces each tag inside every string with the string its
 * index points to. Read errors are swallowed, so a failed load leaves the arrays partly filled.
 */
import java.io.DataInputStream;

public class LocaleStrings 
{
	public static String[] strings;
	public static int currentLang;
	public static int langCount;
	public static String[] keys;
	public static String[] values;
	public static int[] indexes;
	public static String[] tags;
	
	public static void loadLocale()
	{
		System.gc();
		currentLang = -1;
		strings = new String[126];
		indexes = new int[14];
		tags = new String[14];
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream( GameCore.instance.getClass().getResourceAsStream( "/Locale.cfg" ) );
			final StringBuffer strBuf = GameCore.workBuffer;
			final StringBuffer strBuf2 = GameCore.scratchBuffer;
			InputReader.readLine( dis, strBuf, true );
			try
			{
				// If the first line is not a number, langCount keeps its earlier value, which
				// starts at 0, and then no pairs are read.
				LocaleStrings.langCount = Integer.parseInt( strBuf.toString() );
			}
			catch ( Exception e )
			{
			}
			LocaleStrings.keys = new String[LocaleStrings.langCount];
			LocaleStrings.values = new String[LocaleStrings.langCount];
			// i runs over twice the count in steps of 2 and i >> 1 is the slot, so each language
			// takes two lines: its key, then the resource path that loadLanguage opens.
			for ( int i = 0; i < LocaleStrings.langCount << 1; i += 2 )
			{
				InputReader.readLine( dis, strBuf, true );
				InputReader.readLine( dis, strBuf2, true );
				LocaleStrings.keys[i >> 1] = strBuf.toString();				
				LocaleStrings.values[i >> 1] = strBuf2.toString();
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			if ( dis != null )
			{
				try 
				{
					dis.close();
				}
				catch ( Exception e ) 
				{
				}
				dis = null;
			}
		}
		System.gc();
	}

	public static void expandStrings()
	{
		final StringBuffer strBuf = GameCore.workBuffer;
		strBuf.setLength( 0 );
		for ( int strIdx = 0; strIdx < 126; ++strIdx )
		{
			strBuf.setLength( 0 );
			strBuf.append( strings[strIdx] );
			boolean changed = false;
			for ( int tagIdx = 0; tagIdx < 14; ++tagIdx )
			{
				int replaceIdx = 0;
				// Each search restarts one character past the previous insertion point. Example:
				// tag "%a" in "x%a%a" with replacement "Y" is found at 1, giving "xY%a", then
				// found from 2, giving "xYY".
				while ( ( replaceIdx = strBuf.toString().indexOf( tags[tagIdx], replaceIdx ) ) >= 0 )
				{
					changed = true;
					strBuf.delete( replaceIdx, replaceIdx + tags[tagIdx].length() );
					strBuf.insert( replaceIdx, strings[indexes[tagIdx]] );
					++replaceIdx;
				}
			}
			// A string is written back only if it held a tag, so strings without tags keep their
			// original object.
			if ( changed )
			{
				strings[strIdx] = strBuf.toString();
			}
		}
		System.gc();
	}
	
	public static void loadLanguage( int langIdx )
	{
		System.gc();
		DataInputStream dis = null;
		// Old strings are dropped only after a language has been loaded once.
		if ( LocaleStrings.currentLang >= 0 )
		{
			for ( int i = 0; i < 126; ++i )
			{
				strings[i] = null;
			}
			System.gc();
		}
		try
		{
			dis = new DataInputStream( GameCore.instance.getClass().getResourceAsStream( values[langIdx] ) );
			// Three leading shorts are skipped, and one more before the tags, because the strings
			// and tags are read at fixed positions.
			dis.readShort();
			dis.readShort();
			dis.readShort();
			for ( int i = 0; i < 126; ++i )
			{
				strings[i] = dis.readUTF();
			}
			dis.readShort();
			for ( int i = 0; i < 14; ++i )
			{
				tags[i] = dis.readUTF();
				indexes[i] = dis.readShort();
			}
		}
		catch ( Exception e )
		{
		}
		finally
		{
			if ( dis != null )
			{
				try 
				{
					dis.close();
				}
				catch ( Exception e ) 
				{
				}
				dis = null;
			}
		}
		// currentLang is set even when reading failed partway.
		LocaleStrings.currentLang = langIdx;
		System.gc();
	}
}
