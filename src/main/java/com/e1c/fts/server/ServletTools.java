/*
 * Static helpers between servlet requests and responses. buildUri rebuilds a request's URI from
 * its scheme, host, port, path info and query parameters. The setPlainText and setXml overloads
 * all end in setText, which writes a complete 200 response and flushes it. getMimeType reduces the
 * request content type to its MIME type.
 */
package com.e1c.fts.server;

import com.e1c.base.net.MimeType;
import com.e1c.core.net.HttpTools;
import com.e1c.core.net.UriBuilder;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletTools {

	/**
	 * Used both as the URI encoding in buildUri and as the response charset when no encoding is
	 * passed.
	 */
	final static String DefaultEncoding = "UTF-8";
	
	public static UriBuilder buildUri(HttpServletRequest request) {
		
		Map<String, String[]> queryParams = request.getParameterMap();
		
		UriBuilder uri = new UriBuilder()
			.setEncoding(DefaultEncoding)
			.setScheme(request.getScheme())
			.setPort(request.getServerPort())
			.setHost(request.getServerName())
			.setPath(request.getPathInfo());
		
        for (Map.Entry<String, String[]> kv: queryParams.entrySet()) {
        	// Only the first value of each parameter is kept, so for a=1&a=2 the builder gets a=1.
        	uri.addParam(kv.getKey(), kv.getValue()[0]);
        }
        return uri;
    }
	
	public static void setPlainText(HttpServletResponse response, String text) throws IOException {
		setPlainText(response, text, DefaultEncoding);
	}
	
	public static void setPlainText(HttpServletResponse response, String text, String encoding) throws IOException {
		setText(response, text, encoding, MimeType.Text_Plain.toString());
	}
	
	public static void setXml(HttpServletResponse response, String xml, String encoding) throws IOException {
		setText(response, xml, encoding, "text/xml");
	}
	
	public static void setXml(HttpServletResponse response, String xml) throws IOException {
		setText(response, xml, DefaultEncoding, MimeType.Text_Xml.toString());
	}
	
	public static void setText(HttpServletResponse response, String text, String encoding, String contentType)
		throws IOException {
		
		// Content type and encoding are set before the body is written, since servlet responses
		// ignore these headers once flushBuffer has committed the output.
		response.setContentType(contentType);
		response.setCharacterEncoding(encoding);
		response.setStatus(HttpServletResponse.SC_OK);
		// The body is encoded with the same charset that was declared in the header, so the bytes
		// match what the client is told to decode.
		response.getOutputStream().write(text.getBytes(encoding));
		response.flushBuffer();
	}
	
	public static String getMimeType(HttpServletRequest req) {
		return HttpTools.getMimeTypeStr(req.getContentType());
	}
	
}
