/*
 * Lists files on disk as a JSON-style array of objects, written back as JavaScript. doGet
 * normalizes the request's dir parameter and the servlet's root init parameter, checks dir with
 * validPath, joins the two, and resolves the path against the web application's real path through
 * lookupFile. getDirInfo then describes either the single file or each readable child with isDir,
 * name, size and lastModified, naming entries relative to root via getCanonicalName. POST bodies
 * up to 16384 bytes are handled by doGet, and a callback parameter wraps the output in a function
 * call.
 */
package com.lanbetra.file;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 功能:文件目录服务,根据相对和根目录获取相应的文件列表<br>
 *<br>
 * 调用使用参数:目录(dir)和根目录(root),其中根目录是在web.xml中添加的参数,
 * 即客户辅助的是相对于根目录的某个位置的文件夹.回调函数(callback)是Ajax推荐用法.
 * 最终返回是符合json格式的字符串<br>
 */
public class FileTreeServlet extends HttpServlet
{
	/**
	 * Starts as "/" but init replaces it with the platform's file separator; getFileName uses it
	 * to join names.
	 */
	private static String separator = "/"; // use to seperate directories and
	// files

	private  ServletContext context;

	
	private Object forLock;
	
    /*
	初始化Servlet环境,保存一些静态数据
	 */
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
		this.context     = config.getServletContext();
		this.separator   = System.getProperty("file.separator");
		
	}
	public void doPost(HttpServletRequest request, 
	   HttpServletResponse response) throws ServletException, 
	   IOException {
        // getContentLength gives -1 when the length is unknown, so such requests also reach doGet.
        int numBytes = request.getContentLength();
        if (numBytes > 16384) { // 16k limit
          response.setContentType("text/html");
          ServletOutputStream out = response.getOutputStream();
          out.println("<html><head><title>Too big</title></head>");
          out.println("<body><h1>Error - content length &gt;16k not ");
          out.println("</h1></body></html>");
        }
        else {
          doGet(request, response);
        }
    }

    public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
    	request.setCharacterEncoding("UTF-8");
		String dir=request.getParameter(DIR);
		String root = this.getInitParameter(ROOT);
		String callback=request.getParameter(CALLBACK);
		
		if(dir!=null) dir = normalizeDir(dir);
		if(root!=null) root = normalizeDir(root);
		
		
		// getDirInfo returns "" for a missing, unreadable or empty path, which still yields "[]"
		// once wrapped in brackets.
		String rtString="[]";
		if(dir==null&&root==null)
		{
			//没有目录可列出,返回空数组
		}
		else if(dir==null&&root!=null)
		{
			//返回自身的数据信息
			rtString="["+this.getDirInfo(root)+"]"; 
		}
		else if(root==null&&dir!=null)
		{
			//返回自身数据信息,目录须位于应用根路径之内
			if(!new File(dir).isAbsolute()&&validPath(root,dir))
			{
				rtString="["+getDirInfo(dir)+"]"; 
			}
		}
		else
		{
			//返回子目录的数据集
			if(validPath(root,dir))
			{
				rtString="["+this.getDirInfo(root,dir)+"]"; 
			}
		}
			
		//声明了回调函数时包装为回调调用,回调名只保留标识符字符
		
		if(callback!=null)
			rtString=callback.replaceAll("[^A-Za-z0-9_$.]", "")+"(eval("+rtString+"));";
		
		response.setContentType("text/javascript;charset=UTF-8");
		PrintWriter out= response.getWriter();
		out.println(rtString);
		out.flush();
		out.close();
    }
    
    /*
     * 验证路径dir是否在根目录root之内
     */
    private boolean validPath(String root,String dir)
    {    	
    	// Tracks depth below the starting point, where ".." goes up one level and "." changes
    	// nothing. For "a/../b" the depth runs 1, 0, 1 and passes; for "a/../../b" it reaches -1
    	// and fails.
    	int nLevel=0;
    	//非法路径,在根目录之外
    	if(dir.startsWith("..")) return false;
    	
    	StringTokenizer st=new StringTokenizer(dir,"/");
    	while(st.hasMoreTokens())
    	{
    		String token=st.nextToken();
    		
    		if("..".equals(token))
    		{
    			nLevel--;
    			
    		}else if(".".equals(token)){
    			
    		}else{
    			nLevel++;
    			
    		}
    		if(nLevel<0) return false;
    	}
    	if(nLevel<0) return false;
    	return true;
    }
	/**
	 * 返回根目录dirRoot下mdir路径所包含的文件复合json格式的数据信息
	 */
	private String getDirInfo(String dirRoot,String mdir)
	{
		// Joins the two paths with exactly one slash: "files/" plus "/docs" gives "files/docs",
		// and "files" plus "docs" gives "files/docs".
		String dir=dirRoot;
		if(dirRoot.endsWith("/")||mdir.startsWith("/")){
			if(dirRoot.endsWith("/")&&mdir.startsWith("/")){
				dir=dirRoot+mdir.substring(1);
			}else{
				dir=dirRoot+mdir;
			}
		}else{
			dir=dirRoot+"/"+mdir;
		}
		return getDirInfo(dir);
	}
	/**
	 * 返回文件的json格式的字符串
	 * @param dir 文件路径
	 * @return json数据信息
	 */
	private String getDirInfo(String dir)
	{
		File dirFile = lookupFile(dir);
		if(dirFile==null) return "";
		if(!dirFile.canRead()) return "";
		//返回当前文件
		if(dirFile.isFile())
		{
			return "{\"isDir\":\"false\",\"name\":\""
			+escapeJson(getCanonicalName(dir))+"\","
			+"\"size\":\""+dirFile.length()+"\","
			+"\"lastModified\":\""+dirFile.lastModified()+"\"}";
		}
		
		//返回文件列表
		String[] children = dirFile.list();
		if (children == null) return ""; 
		if(children.length==0) return "";
	    String sl="";
	    File dirFileChild=null;
	    for (int i=0; i < children.length; i++) {
	        String sfn = getFileName(dir,children[i]);

	        dirFileChild = lookupFile(sfn);

	        if(dirFileChild==null) continue;

	        if(!dirFileChild.canRead()) continue;

	        if (sl.length()!=0) sl+=",";

	        if(dirFileChild.isFile()) {
		 		sl+="{\"isDir\":\"false\",\"name\":\""+escapeJson(getCanonicalName(sfn))+"\","
		 						+"\"size\":\""+dirFileChild.length()+"\","
		 						+"\"lastModified\":\""+dirFileChild.lastModified()+"\"}";

	        } else {
		         sl+="{\"isDir\":\"true\",\"name\":\""+escapeJson(getCanonicalName(sfn))+"\","
		 						  +"\"size\":\"0\","
		 				  		  +"\"lastModified\":\""+dirFileChild.lastModified()+"\"}";
	       }
	     }

	    return sl;
	}
	/**
	 * 得到文件在应用根路径的逻辑名称
	 * @param sdir 相对于根目录的文件夹名称
	 * @param sfile 文件名称
	 * @return  文件在 应用根路径的逻辑名称
	 */
	private String getCanonicalName(String sdir,String sfile)
	{
		String dir=sdir;
		if(!sdir.endsWith("/"))
			dir=dir+"/";
		
		return getCanonicalName(dir+sfile);
		
	}
	/**
     * 得到文件在应用根路径的逻辑名称
     * @param sdir 
     * @return 文件在 应用根路径的逻辑名称
     */
	private String getCanonicalName(String sdir)
	{
		String rootDir=this.getInitParameter(ROOT);
		if(rootDir==null) return sdir;
		
		// Removes as many leading characters as the root init parameter has, so with root "files"
		// the path "files/docs/a.txt" becomes "/docs/a.txt".
		return sdir.substring(rootDir.length());
	}
	/**
	 * 转义json字符串中的引号、反斜杠和控制字符
	 */
	private String escapeJson(String s)
	{
		StringBuilder sb=new StringBuilder();
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			if(c=='"'||c=='\\'){ sb.append('\\').append(c);}
			else if(c<0x20){ sb.append(String.format("\\u%04x",(int)c));}
			else{ sb.append(c);}
		}
		return sb.toString();
	}
	/**
	 * Replaces each backslash with "/", so "a\b" becomes "a/b", letting the rest of the code split
	 * paths on "/" alone.
	 */
	private String normalizeDir(String dir)
	{
		String sd="";
		for(int i=0;i<dir.length();i++)
		{
			char c=dir.charAt(i);
			
			if(c=='\\'){ sd=sd+"/";}else{sd=sd+c;}
				
		}
		return sd;
	}
	/**
	 * 将字符串类型的路径转为文件对象
	 * @param sdir 字符串类型的路径
	 * @return 文件对象
	 */
	private File lookupFile(String sdir)
	{
		// Absolute paths are used as given; relative ones are resolved under the directory that
		// getRealPath("/") returns for the web application.
		File dir=new File(sdir);
		
		if(dir.isAbsolute())
		{
		}else{
			//如果是相对路径则变为绝对路径
			dir=new File(context.getRealPath("/"),sdir);
		}
		
		return dir;
	}
    /**
       * 构建一个文件的路径字符串
       *
       * @param sdir 相关路径或绝对路径, "/" 定义根路经
       * @param sfile 文件名
       */
	private String getFileName(String sdir,String sfile)
	{
		// Child names from File.list normally have no leading separator, so "files/docs" and
		// "a.txt" become "files/docs" + separator + "a.txt".
		if(sfile.startsWith(separator))
		{
			return sdir+sfile;
		}else
		{
			if(sdir.endsWith("/"))
			{
				return sdir+sfile;
			}else
			{
				return sdir+separator+sfile;	
			}
		}
	}
	
	/**
	 * Names of the request parameters (dir, callback) and the servlet init parameter (root) that
	 * doGet and getCanonicalName read.
	 */
	private static final String DIR="dir";
    private static final String ROOT="root";
    private static final String CALLBACK="callback";
}
