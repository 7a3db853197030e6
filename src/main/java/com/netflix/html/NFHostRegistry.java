package com.netflix.html;

/**
 * Global registration point for host name service.
 * 
 * @see IHostNameService
 * @see DefaultHostNameService
 */
public class NFHostRegistry {
	/**
	 * fallback must be declared before singleton, because the instance initializer copies it when
	 * singleton is built; reversed, _hns would start as null.
	 */
	private static final DefaultHostNameService fallback = new DefaultHostNameService();
	private static final NFHostRegistry singleton = new NFHostRegistry();
	private IHostNameService _hns;

	{
		_hns = fallback;
	}

	public static IHostNameService getHostNameService() {
		return singleton._hns;
	}

	/**
	 * Passing null restores the default, so getHostNameService never returns null.
	 */
	public static void setHostNameService(IHostNameService hns) {
		if (hns == null) {
			singleton._hns = fallback;
		} else {
			singleton._hns = hns;
		}
	}

	private NFHostRegistry() {
		// do nothing
	}
}
