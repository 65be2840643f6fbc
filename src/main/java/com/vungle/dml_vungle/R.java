package com.vungle.dml_vungle;

public final class R {
	private R() {
	}
}
