/*
 * Builds and runs the embedded Jetty server on port 8088: a gzip handler wraps a handler list that
 * first tries static files under Settings.PROJECT_PATH, with directory listings, and then the
 * TalkClientHandler servlet mapped at /courseware. init blocks until the server stops.
 */
package com.sydara.jetty.server;

import com.sydara.jetty.handler.TalkClientHandler;
import com.sydara.utils.Settings;

import java.io.File;
import java.net.URLDecoder;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlets.gzip.GzipHandler;

/**
 * jetty 服务器
 *
 */
public class JettyServerInit {

	public void init() throws Exception {
		// 1.设置Jetty服务的端口号
		Server server = new Server(8088);

		// 2任何请求都映射到该资源下，包括所有的jsp页面与js css资源。
		ResourceHandler resource_handler = new ResourceHandler();
		//设置可视目录
		resource_handler.setDirectoriesListed(true);
		resource_handler.setResourceBase(Settings.PROJECT_PATH);

		GzipHandler gzipHandler = new GzipHandler();
		server.setHandler(gzipHandler);
		
		HandlerList handlers = new HandlerList();
		// 3 业务接口Handler
		ServletHandler handler = new ServletHandler();
		handler.addServletWithMapping(TalkClientHandler.class, "/courseware");

		// 4注意添加的顺序
		handlers.setHandlers(new Handler[] { resource_handler, handler});

		gzipHandler.setHandler(handlers);
		// 5.启动Jetty服务
		server.start();
		// join blocks the calling thread until the server stops, so the caller does not get
		// control back while the server runs.
		server.join();
	}
	
	// 获取根路径
	public String getFilePath() {
		String basicpath = JettyServerUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			basicpath = URLDecoder.decode(basicpath, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new File(basicpath).getParent();
	}
}
