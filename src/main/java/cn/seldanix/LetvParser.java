package cn.seldanix;

import android.annotation.SuppressLint;
import android.content.Context;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class LetvParser {
	private Class<?> loadedClass = null;
	private Object target = null;
	private static LetvParser instance = null;
	
	public static LetvParser get(Context context) {
		if (context == null) {
			return instance;
		}
		if (instance == null) {
			String jpath = jarPath(context);
			if(jpath == null) {
				instance = null;
			}
			else {
				instance = new LetvParser(context, jpath);
			}
		}
		return instance;
	}

	/**
	 * 
	 * @param context
	 * @param param
	 *            (jar包位置)
	 */
	@SuppressLint("NewApi")
	public LetvParser(Context context, String param) {
		// 构造函数
		if (loadedClass == null || target == null) {
			// 创建ClassLoader
			ClassLoader localClassloader = ClassLoader.getSystemClassLoader();
			DexClassLoader classloader = new DexClassLoader(
					param, // jar包位置
					context.getDir("dex", 0).getAbsolutePath(), // 解压路径
					null, // jar包含的目录库
					localClassloader); // 父类加载器
			// 加载类
			try {
				loadedClass = classloader.loadClass("cn.seldanix.live.main");
				// 实例化类对象
				Constructor<?> constructor = loadedClass
						.getConstructor(Context.class);
				target = constructor.newInstance(context);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	private static String jarPath(Context context) {
		
		String jarname = "android.jar";
		String Rpath = "/data/data/" + context.getPackageName() + "/luafiles/" + jarname;
		File file = new File(Rpath);
		if (file.exists()) {
			return Rpath;
		}
		else {
			return null;
		}
	}
//---------------------------乐视方法--------------------------------------
	/**
	 * 获取视频地址
	 * @param videoUrl:视频地址
	 * @return
	 */
	public String url(String videoUrl) {
		String ret = videoUrl;
		try {
			if (loadedClass != null && target != null) {
				Method method = loadedClass.getMethod("geturl", String.class);
				
				ret = (String) method.invoke(target, videoUrl);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
	}
	//--------------------------------QQ方法--------------------------
	/**
	 * 获取腾讯api
	 * @param vid
	 * @param qxd
	 * @return
	 */
	public String txapi(String vid, String qxd) {
		String ret = "";
		try {
			if (loadedClass != null && target != null) {
				Method method = loadedClass.getMethod("QQVideo_ApiUrl", String.class,
						String.class);
				
				ret = (String) method.invoke(target, vid, qxd);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
		
	}
	/**
	 * 获取腾讯令牌
	 * @param vid
	 * @return
	 */
	public String txckey(String vid) {
		String ret = "";
		try {
			if (loadedClass != null && target != null) {
				Method method = loadedClass.getMethod("QQVideo_Ckey",
						String.class);
				
				ret = (String) method.invoke(target, vid);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
		
	}
//----------------------------------------------------------------------------------------------------------------
	public void stopPlay() {
		
		try {
			if (loadedClass != null && target != null) {
				Method method = loadedClass.getMethod("stopPlay"); 
				method.invoke(target);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	} 

	public void close() {
		
		try {
			if (loadedClass != null && target != null) {
				Method method = loadedClass.getMethod("close"); 
				method.invoke(target);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
