package xin.chunbuwan.scanapp;

/**
 * 项目资源自动生成的代码，不可编辑！！！
 */
public final class R {

	private R() {
	}

	public static final class drawable {
		public static int launch_background = 0x7f07007a;

		private drawable() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0c0000;

		private mipmap() {
		}
	}

	public static final class raw {
		public static int scan_blocked = 0x7f0d0000;
		public static int scan_invalid = 0x7f0d0001;
		public static int scan_ok = 0x7f0d0002;
		public static int scan_reminder = 0x7f0d0003;
		public static int scan_repeat = 0x7f0d0004;

		private raw() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f0e001c;

		private string() {
		}
	}

	public static final class style {
		public static int LaunchTheme = 0x7f0f00a2;
		public static int NormalTheme = 0x7f0f00a3;

		private style() {
		}
	}

	public static final class xml {
		public static int file_paths = 0x7f110000;
		public static int network_security_config = 0x7f110001;

		private xml() {
		}
	}
}
