/*
 * Static string helpers. They include one-based substring functions that don't throw, line and
 * separator splitting, trimming that also removes the ideographic space, and file-name cleaning.
 * There is also a reversible character substitution, plus number parsing and formatting in which
 * zero shows as an empty string.
 */
package com.solteren.estilynx.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StringHelper
{
	public static long abs(long val)
	{
		return val < 0 ? val*-1 : val;
	}
	
	/**
	 * Returns false when either string is empty, even though String.contains would report an empty
	 * part as found.
	 */
	public static Boolean contains(String text, String part)
	{
		Boolean textEmpty = text.length()==0;
		Boolean partEmpty = part.length()==0;
		
		if(!(textEmpty || partEmpty))
		{
			return text.contains(part);
		}
		else
		{
			return false;
		}
	}
	
		/**
		 * left("abcdef", 3) is "abc". A length beyond the string returns the whole string, and a
		 * negative length gives "".
		 */
		public static String left(String val, int length)
		{
			String subval = val;
			if(length <= val.length())
			{
				try
				{
					subval = val.substring(0, length);
				}
				catch(Exception e)
				{
					subval = "";
				}
			}
			return subval;
		}
		
		/**
		 * pos is one-based, so substringFrom("abcd", 2) is "bcd". pos 0, or pos above the length,
		 * gives "".
		 */
		public static String substringFrom(String val, int pos)
		{
			String subval = "";
			if(pos <= val.length())
			{
				try
				{
					subval = val.substring(pos-1);
				}
				catch(Exception e)
				{
				}
			}
			return subval;
		}
		
		/**
		 * The start is one-based, so mid("abcdef", 2, 3) is "bcd". A range that runs past the end
		 * makes substring throw, and "" is returned, so mid("abc", 2, 5) is "".
		 */
		public static String mid(String val, int pos, int length)
		{
			String subval = "";
			if(pos <= val.length())
			{
				try
				{
					subval = val.substring(pos-1, pos-1+length);
				}
				catch(Exception e)
				{
				}
			}
			return subval;
		}
		
		public static String right(String val, int length)
		{
			String subval = val;
			if(length <= val.length())
			{
				try
				{
					subval = val.substring(val.length()-length);
				}
				catch(Exception e)
				{
					subval = "";
				}
			}
			return subval;
		}
		
		public static String[] splitLines(String val, boolean destroyEmptyLines)
		{
			val = val.replace("\r\n", "\n").replace("\r", "\n");
			// A limit of 0 drops trailing empty pieces. So "a\n\nb\n" gives "a", "", "b", and with
			// destroyEmptyLines only "a", "b", since lines of just whitespace are dropped too.
			String[] lines = val.split("\n", 0);
			List<String> newList = new ArrayList<String>();
			for(int i=0; i < lines.length; i++)
			{
				if(!destroyEmptyLines || lines[i].trim().length()!=0)
				{
					newList.add(lines[i]);
				}
			}
			String[] sresult = new String[newList.size()];
			for(int i=0; i < newList.size(); i++)
			{
				sresult[i] = newList.get(i);
			}
			return sresult;
		}
		
		/**
		 * Works like String.trim but also strips U+3000. null and empty input are returned as
		 * given.
		 */
		public static String trimFullWidth(String val)
		{
			if(val != null && val.length() != 0)
			{
				int st = 0;
				int len = val.length();
				char[] chars = val.toCharArray();
				while(st < len && (chars[st] <= ' ' || chars[st]=='\u3000')) st++;
				while(st < len && (chars[len-1] <= ' ' || chars[len-1]=='\u3000')) len--;
				if(!(st <= 0 && len >= val.length())) val = val.substring(st, len);
			}
			return val;
		}
		
		/**
		 * Only single quotes count: "'ab'" becomes "ab", and "''" becomes "".
		 */
		public static String unquote(String text)
		{
			boolean isQuoted = (text.length() >= 2 && left(text, 1).equals("'") && right(text, 1).equals("'"));
			if(isQuoted)
			{
				text = mid(text, 2, text.length()-2);
			}
			return text;
		}
		
		/**
		 * With excludeWildcards, dots are removed too, so "a.b?txt" gives "abtxt" instead of
		 * "a.btxt".
		 */
		public static String sanitizeFileName(String text, boolean excludeWildcards)
		{
			String removedChars = "";
			removedChars += "<>:*?/\"\\|";
			if(excludeWildcards) removedChars += ".";
			
			String outtext = "";
			for(int i=0; i < text.length(); ++i)
			{
				String ch = mid(text, i+1, 1);
				if(!removedChars.contains(ch))
				{
					outtext += ch;
				}
			}
			
			return outtext;
		}
		
		// 'c' substitutes each character and wraps the result in two random characters; 'r' strips them and reverses the substitution
		public static String transcode(char operation, String text)
		{
			String currentToken = "";
			String outtext = "";
			if(text.equals(""))
			{
				return outtext;
			}
			
			text = trimFullWidth(text);

			String subst1 = "KB5_`abcuvMNOPn1or=>AWI8Jde$k%TgCp7QG4!\"#3:F]s2fRS<w?x^yz{|L@Y;Z[\\h9ij}~6Vlm&'(H)*+,-./0XDEUqt";
			String subst2 = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
			
			if(operation == 'c')
			{
			}
			else if(operation == 'r')
			{
				// Decoding drops the two wrapper characters and swaps the tables, so each lookup
				// runs the other way.
				text = mid(text, 2, text.length()-2);
				String temp5 = subst1;
				subst1 = subst2;
				subst2 = temp5;
			}
			else
			{
				return outtext;
			}
			
			// The string form of a UUID begins with hex digits, so both wrapper characters come
			// from 0-9 and a-f.
			currentToken = java.util.UUID.randomUUID().toString().toLowerCase();
			
			for(int i=1; i <= text.length(); ++i)
			{
				String char1 = mid(text, i, 1);
				String newchar = char1;
				
				// Each character is found in subst2 and replaced by the character at the same
				// position in subst1. Characters not in subst2, such as a space, pass through
				// unchanged.
				for(int i2=1; i2 <= subst2.length(); ++i2)
				{
					String char2 = mid(subst2, i2, 1);
					if(char1.equals(char2))
					{
						newchar = mid(subst1, i2, 1);
						break;
					}
				}
				
				outtext += newchar;
			}
			
			if(operation == 'c')
			{
				outtext = left(currentToken, 1)+outtext+mid(currentToken, 2, 1);
			}
			
			return outtext;
		}
		
		/**
		 * ("a ", " b") gives "a / b", and ("", " b ") gives "b".
		 */
		public static String joinNonEmpty(String str1, String str2)
		{
			if(str2.trim().length() == 0)
				return str1.trim();
			else if(str1.trim().length() == 0)
				return str2.trim();
			else
				return str1.trim()+" / "+str2.trim();
		}
		
		public static ArrayList<String> splitByRegex(String text, String regex)
		{
			ArrayList<String> list = new ArrayList<String>();
			String[] split = text.split(regex);
			
			for(int i=0; i < split.length; ++i)
			{
				list.add(split[i]);
			}
			
			return list;
		}

		/**
		 * splitOnce("key=value", "=") finds pos 3, giving "key", then substringFrom(text, 5) gives
		 * "value". If sep is not found, the list holds only the whole text.
		 */
		public static ArrayList<String> splitOnce(String text, String sep)
		{
			ArrayList<String> list = new ArrayList<String>();
			int pos = text.indexOf(sep);
			
			if(pos >= 0)
			{
				list.add(StringHelper.left(text, pos));
				text = StringHelper.substringFrom(text, pos+2);
			}
			
			list.add(text);
			return list;
		}
		
		/**
		 * Text that can't be parsed, and null, give 0 instead of an exception. parseInt does the
		 * same.
		 */
		public static float parseFloat(String str)
		{
			float fNum = 0;
			try
			{
				fNum = Float.valueOf(str);
			}
			catch(Exception e)
			{
			}
			return fNum;
		}
		
		public static int parseInt(String str)
		{
			int iNum = 0;
			try
			{
				iNum = Integer.valueOf(str);
			}
			catch(Exception e)
			{
			}
			return iNum;
		}
		
		public static String intToString(int val)
		{
			return val == 0 ? "" : String.valueOf(val);
		}
		
		/**
		 * "1E+3" becomes "1000", while zero at any scale, invalid text and null all give "".
		 */
		public static String normalizeDecimal(String val)
		{
			BigDecimal valn;
			try
			{
				valn = new BigDecimal(val);
			}
			catch(Exception e)
			{
				valn = BigDecimal.ZERO;
			}
			
			return valn.signum() == 0 ? "" : valn.toPlainString();
		}

		public static String decimalToString(BigDecimal val)
		{
			return val.signum() == 0 ? "" : val.toPlainString();
		}
}
