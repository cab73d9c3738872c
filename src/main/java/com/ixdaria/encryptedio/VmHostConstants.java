package com.ixdaria.encryptedio;

/**
 * Per-product values of VmType, indexed by its ordinal:
 * VM_ESX, VM_ESXI, VM_SERVER1, VM_SERVER2, VM_WORKSTATION, VM_WORKSTATION8, VM_PLAYER, VM_FUSION.
 */
public interface VmHostConstants
{
	/** Debug output is on only when the property equals "true", in any case. */
	public static final boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.debug"));

	/** The port a blank port setting takes: the SDK's HTTPS port, the Server 1 console port, none for local hosts. */
	public static final String[] DEFAULT_PORTS = { "443", "443", "902", "8333", "", "443", "", "" };

	/** The time in the description of the backup snapshot. */
	public static final java.text.DateFormat DATE_FORMAT = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Keys of the VMs listed in inventory.vmls and favorites.vmls, e.g. "vmlist1.config". */
	public static final java.util.regex.Pattern VMLIST_CONFIG_PATTERN = java.util.regex.Pattern.compile("vmlist\\d+\\.config");

	/** Workstation's preference keys of the files its tabs opened, e.g. "pref.ws.file0". */
	public static final java.util.regex.Pattern WS_FILE_PATTERN = java.util.regex.Pattern.compile("pref\\.ws\\.file\\d+");

	/** Workstation's preference keys of the files of a saved session, e.g. "pref.ws.session.window0.tab1.file". */
	public static final java.util.regex.Pattern WS_SESSION_FILE_PATTERN = java.util.regex.Pattern.compile("pref\\.ws\\.session\\.window\\d+\\.tab\\d+\\.file");

	/** The console's preference keys of the VMs it opened, e.g. "pref.console.file0". */
	public static final java.util.regex.Pattern CONSOLE_FILE_PATTERN = java.util.regex.Pattern.compile("pref\\.console\\.file\\d+");

	/** Player's preference keys of the VMs in its library, e.g. "pref.vmplayer.vm0.path". */
	public static final java.util.regex.Pattern PLAYER_PATH_PATTERN = java.util.regex.Pattern.compile("pref\\.vmplayer\\.vm\\d+\\.path");

	/** The recently used VMs' preference keys, e.g. "pref.mruVM0.filename". */
	public static final java.util.regex.Pattern MRU_FILE_PATTERN = java.util.regex.Pattern.compile("pref\\.mruVM\\d+\\.filename");

	/** The types whose host is this computer: a VM's files are restored into the restore folder. */
	public static final boolean[] vmFileCopyTypes = { false, false, false, false, true, true, true, true };

	/** The types whose host takes snapshots; the Server 1 and Player host (PlayerHost) refuses them. */
	public static final boolean[] SUPPORTS_SNAPSHOTS = { true, true, false, true, true, true, false, true };

	public static final boolean[] USES_SSL = { true, true, false, true, false, false, false, false };

	/** The host type that vmrun takes after -T. */
	public static final String[] SHORT_NAMES = { "esx", "esx", "server1", "server", "ws", "ws", "player", "fusion" };

	public static final AppVersion[] APP_VERSIONS = {
		new AppVersion("APPVERSION_ESX"), new AppVersion("APPVERSION_ESXI"),
		new AppVersion("APPVERSION_VMSERVER1"), new AppVersion("APPVERSION_VMSERVER2"),
		new AppVersion("APPVERSION_WORKSTATION"), new AppVersion("APPVERSION_WORKSTATION8"),
		new AppVersion("APPVERSION_PLAYER"), new AppVersion("APPVERSION_FUSION") };

	public static final String[] PRODUCT_NAMES = { "VMware ESX", "VMware ESXi", "VMware Server 1", "VMware Server 2",
		"VMware Workstation", "VMware Workstation 8", "VMware Player", "VMware Fusion" };

	public static final class AppVersion
	{
		private final String name;

		AppVersion(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}
	}
}
