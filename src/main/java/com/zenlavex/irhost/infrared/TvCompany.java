package com.zenlavex.irhost.infrared;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * TV companies and their models. tv_models.txt, beside this class, holds one line per company:
 * "Company:model1,model2", models being infrared code library file names. One model may belong to
 * several companies.
 */
public class TvCompany {

	private static final String FILE_NAME = "tv_models.txt";

	private static List<String> companys;
	private static List<List<String>> models;

	public static String[] getTvCompanys(Context context) {
		load();
		return companys.toArray(new String[companys.size()]);
	}

	/**
	 * A copy of the company's models; empty for a position out of range.
	 */
	public static List<String> getModelsByCompanyPosition(int position) {
		load();
		if (position < 0 || position >= models.size()) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(models.get(position));
	}

	/**
	 * Every company whose models include this one, in file order; empty when none does.
	 */
	public static List<String> getTvCompanysByModel(Context context, String model) {
		load();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < models.size(); i++) {
			if (models.get(i).contains(model)) {
				list.add(companys.get(i));
			}
		}
		return list;
	}

	private static synchronized void load() {
		if (models == null) {
			companys = new ArrayList<String>();
			models = AirCompany.readModelLines(FILE_NAME, companys);
		}
	}
}
