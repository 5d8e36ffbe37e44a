/*
 * Fetches a top-score text for one game mode over HTTP GET on a background thread and passes it to
 * the midlet's showScores. download reads the whole response or returns null on any exception.
 * fetchScore repeats the request while the trimmed response reads "FAIL".
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreFetcher implements Runnable{
	private volatile Thread thread = null;
	private String url = null;
	private boolean done = false;

	CaveMidlet session = null;

	public ScoreFetcher(CaveMidlet s, int mode){
		session = s;
		// The mode number is sent as a query parameter.
		url = "http://www.scores.example/games/topscore.php?mode="+mode;
	}

	public String download(String addr) {
		HttpConnection hc = null;
		InputStream in = null;
		OutputStream os = null;
		StringBuffer strbuff = new StringBuffer();
		String result = null;

		try {
			// Uses the device platform property as the User-Agent, falling back to a fixed text
			// when the property is absent.
			String userAgent = System.getProperty("microedition.platform");
			if (userAgent == null)
				userAgent = "Not_available";

			hc = (HttpConnection) Connector.open(addr);

			hc.setRequestMethod(HttpConnection.GET);
			hc.setRequestProperty("User-Agent", userAgent);
			os = hc.openOutputStream();

			// Read the whole response
			in = hc.openDataInputStream();
			int ch;
			do {
				ch = in.read();
				if (ch == -1)
					break;
				else
					strbuff.append((char) ch);

			} while (true);

			result = strbuff.toString();

		} catch (Exception e) {
			// Errors leave the result null
		} finally {
			// The streams are closed before the connection. Errors during closing are ignored, so
			// a result that was already read is still returned.
			try {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
				if (hc != null) {
					hc.close();
				}
				in = null;
				os = null;
				hc = null;
			} catch (Exception ex) {
			}
		}

		strbuff = null;
		System.gc();

		return result;
	}

	public void start(){
		done = false;
		thread = new Thread(this);
		thread.start();
	}

	public void stop(){
		thread = null;
	}

	public String fetchScore(){
		String result = download(url);

		int i = 0;

		// i runs from 0 to 3, allowing up to four extra requests. A null result ends the retries
		// at once.
		while(result != null && result.trim().equals("FAIL") && (i <= 3)){
			result = download(url);
			i++;
		}

		done = true;
		return result;
	}

	public void run(){
		int t = 30;

		try{
			String result = fetchScore();

			while (!done){
				synchronized(this){
					wait(t);
				}
			}
			stop();
			// result is null when the request failed, and it is passed on unchanged.
			session.showScores(result);

		} catch (InterruptedException e) {
		}
	}   

}
