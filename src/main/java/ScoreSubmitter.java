import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class ScoreSubmitter implements Runnable
{
	private volatile Thread thread = null;
	private boolean finished = false;
	private String url = "http://scores.example/submit.php";
	private String query = "";

	public ScoreSubmitter(String name, String location, int level, int mode, int score)
	{
		// The digits are joined without separators. For example, mode 1, level 3 and score 45
		// give "1345"; the digit sum is 13, so the check digit is 3 and "13453" is sent. A
		// negative value puts '-' in the string and parseInt throws.
		String digits = mode+""+level+""+score;
		int checkDigit = 0;
		// append a check digit: sum of all digits modulo 10
		for (int i = 0; i < digits.length(); i++)
			checkDigit += Integer.parseInt(digits.substring(i, i+1));
		checkDigit = checkDigit % 10;
		digits = digits + ""+checkDigit;
		
		query = "a="+urlEncode(name)+"&b="+urlEncode(location)+"&c="+urlEncode(digits)+"&d="+urlEncode(CaveMidlet.licensee)+"&e="+urlEncode(CaveMidlet.version);
	}
	
	/** Fetches data from a URL
	 * 
	 */
	public String fetch(String httpURL)
	{
		HttpConnection c = null;
		InputStream is = null;
		OutputStream os = null;
		StringBuffer buf = new StringBuffer();
		String ret = null;
		int ch;
		
		try
		{
			c = (HttpConnection)Connector.open(httpURL);
			c.setRequestMethod(HttpConnection.GET);
			String platform = System.getProperty("microedition.platform");
			if (platform == null) platform = "Not_available";
			
			c.setRequestProperty("User-Agent", platform);
			os = c.openOutputStream();
			is = c.openDataInputStream();
			// Each byte becomes one char, so only single-byte text comes through intact. Any
			// exception leaves ret null and drops a partial body.
			while ((ch = is.read()) != -1)
			{
				buf.append((char)ch);
			}
			ret = buf.toString();
		} catch (Exception e) 
		{
		}
		finally
		{
			try {
				if(is != null) is.close();
				if(os != null) os.close();
				if(c != null) c.close();
			}
			catch (Exception ex) {}
		}
		return ret;
	}

	public void start()
	{
		finished = false;
		thread = new Thread(this);
		thread.start();
	}
	
	public void stop()
	{
		thread = null;
	}

	public void submit()
	{
		String ret = fetch(url+"?"+query);
		int tries = 0;
		// A null reply (failed request) stops retrying at once. Otherwise up to four retries
		// follow the first attempt, five requests in all. trim lets "OK" with surrounding
		// whitespace count.
		while (ret != null && !ret.trim().equals("OK") && tries <= 3)
		{
		  tries++;
		  ret = fetch(url+"?"+query);
		}
		finished = true;
	}

	public void run()
	{
	  int delay = 500;
		
		try
		{
		  submit();
		  
		  while (!finished)
		  {
            synchronized(this)
		    {
			  this.wait(delay);
		    }
		  }
		  
		  stop();
		} 
		catch (InterruptedException e) 
		{
		}
	}

	/**
	 * Translate a java.lang.String into a MIME URL string
	 */
	public static String urlEncode(String s)
	{
		StringBuffer encoded = new StringBuffer();
		int ch;
		int len = s.length();
		String hex;
	
		for (int i = 0; i < len; i++)
		{
			ch = s.charAt(i);
			if ('A' <= ch && ch <= 'Z') // 'A'..'Z'
			{
				encoded.append((char)ch);
			}
			else if ('a' <= ch && ch <= 'z') // 'a'..'z'
			{
				encoded.append((char)ch);
			}
			else if ('0' <= ch && ch <= '9') // '0'..'9'
			{
				encoded.append((char)ch);
			}
			else if (ch == ' ') // space
			{
				encoded.append('+');
			}
			else if (ch == '-' || ch == '_' // unreserved
					|| ch == '.' || ch == '!'
					|| ch == '~' || ch == '*'
					|| ch == '\'' || ch == '('
					|| ch == ')')
			{
				encoded.append((char)ch);
			}
			else
			{
				// This is lowercase hex of the char code, padded to two digits: '&' gives "%26"
				// and a newline gives "%0a". Chars above 0xFF, which one byte can't hold, go as '?'.
				if (ch > 0xFF)
					ch = '?';
				hex = Integer.toHexString(ch);
				if (hex.length() == 1)
					hex = "0" +hex;
				encoded.append("%"+hex);
			}
		}
		return encoded.toString();
	}
}
