package com.zallatia.device;

/**
 * Reader families the SDK drives, and the parts of a reader that a firmware update can replace.
 */
public class ReaderInfo {

	/** A reader model together with the transport it is reached over. */
	public enum DEVICE_TYPE {
		DEVICE_UNIMAG,
		DEVICE_UNIMAG_PRO,
		DEVICE_UNIPAY,
		DEVICE_UNIPAY_USB,
		DEVICE_UNIPAY_I_V,
		DEVICE_UNIPAY_I_V_USB,
		DEVICE_BTPAY,
		DEVICE_BTPAY_USB,
		DEVICE_AUGUSTA,
		DEVICE_MINISMART_II,
		DEVICE_KIOSK_III,
		DEVICE_PIP_READER,
		DEVICE_VENDI,
		DEVICE_VP2000,
		DEVICE_VP3300_AJ,
		DEVICE_VP3300_AJ_USB,
		DEVICE_VP3300_BT,
		DEVICE_VP3300_BT_USB,
		DEVICE_VP3300_USB,
		DEVICE_VP3300_COM,
		DEVICE_VP8800,
		DEVICE_VP8800_BT,
		DEVICE_NEO2_USB,
		DEVICE_NEO2_BT,
		DEVICE_SECUREMAG,
		DEVICE_SECUREMAG_KB
	}

	/** Whether a connection profile is known to work with a reader type. */
	public enum SupportStatus {
		UNSUPPORTED,
		SUPPORTED
	}

	/** Which image a firmware update writes. */
	public enum FIRMWARE_UPDATE_TYPES {
		FU_APPLICATION,
		FU_RT1050,
		FU_KERNEL_DT_PRJ_RT1050,
		FU_PACKAGE_DOWNLOAD,
		FU_KERNEL_CT,
		FU_KERNEL_PPSE,
		FU_KERNEL_VCPS,
		FU_KERNEL_MCHIP,
		FU_KERNEL_DPASS,
		FU_KERNEL_AMEX,
		FU_KERNEL_INTERAC,
		FU_KERNEL_CUP,
		FU_KERNEL_JCP,
		FU_KERNEL_APVAS,
		FU_KERNEL_SMARTTAP,
		FU_KERNEL_SCRP,
		FU_KERNEL_DT_SEC,
		FU_KERNEL_DT_PRJ
	}
}
