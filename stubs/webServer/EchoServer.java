//
// Stand-in for the game's web server, which is not here: it answers each request with what it received
//
package webServer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

public class EchoServer
{
	public static String start() throws IOException
	{
		HttpServer kServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		kServer.createContext("/", EchoServer::echo);
		kServer.start();
		return "http://127.0.0.1:" + kServer.getAddress().getPort() + "/";
	}
	
	private static void echo(HttpExchange kExchange) throws IOException
	{
		Headers kHeaders = kExchange.getRequestHeaders();
		String kAnswer = kExchange.getRequestMethod();
		for(String kHeader : new String[] { "User-Agent", "Authorization", "Content-Type" })
			kAnswer += " " + kHeader + "=" + kHeaders.getFirst(kHeader);
		kAnswer += " body=" + new String(kExchange.getRequestBody().readAllBytes());
		
		boolean bGzip = String.valueOf(kHeaders.getFirst("Accept-Encoding")).contains("gzip");
		if(bGzip)
			kExchange.getResponseHeaders().set("Content-Encoding", "gzip");
		kExchange.sendResponseHeaders(200, 0);
		OutputStream kOutput = bGzip ? new GZIPOutputStream(kExchange.getResponseBody()) : kExchange.getResponseBody();
		kOutput.write(kAnswer.getBytes());
		kOutput.close();
	}
}
