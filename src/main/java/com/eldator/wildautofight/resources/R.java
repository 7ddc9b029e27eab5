package com.eldator.wildautofight.resources;

public final class R
{
	private R() {}

	public static final class drawable
	{
		public static final int icon_large = 0x7f06008c;
		public static final int icon_small = 0x7f06008d;

		private drawable() {}
	}

	public static final class xml
	{
		public static final int network_security_config = 0x7f0f0000;

		private xml() {}
	}
}
