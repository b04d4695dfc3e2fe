/*
 * Gives each download stage a numeric code: PREPARE 0, LOADING 1, COMPLETE 2, and FAIL -1 outside
 * that sequence.
 */
package com.belterix.netty.model;

public enum DownloadState {

	PREPARE() {

		@Override
		public int getStateCode() {
			return 0;
		}
	},
	LOADING() {

		@Override
		public int getStateCode() {
			return 1;
		}
	},
	COMPLETE() {

		@Override
		public int getStateCode() {
			return 2;
		}
	},
	FAIL() {

		@Override
		public int getStateCode() {
			return -1;
		}
	};

	public abstract int getStateCode();

}
