package backupserver;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the news server that the desktop's main frame asks for its FAQ links
 * (".../News/NewsList?NewsCount=N", reached through the HTTP proxy properties): the first N items
 * of the data folder's news.txt, each as its title and its link, each followed by the four
 * characters "/r/n"; with no news.txt the reply is empty.
 */
class NewsHandler extends Handler
{
	private static final String SEPARATOR = "/r/n";

	NewsHandler(Store store)
	{
		super(store);
	}

	boolean serve(String service, Map<String, String> fields, HttpExchange ex) throws IOException
	{
		if(!service.equals("NewsList"))
		{
			return false;
		}
		List<String> news = store.getNews();
		int count = Math.min(Integer.parseInt(fields.get("NewsCount")), news.size());
		StringBuilder page = new StringBuilder();
		for(int i = 0; i < count; i++)
		{
			String[] item = news.get(i).split("\t", 2);
			page.append(item[0]).append(SEPARATOR).append(item.length > 1 ? item[1] : "").append(SEPARATOR);
		}
		reply(ex, page.toString());
		return true;
	}
}
