package com.zenlavex.irhost.infrared;

import android.content.Context;

import com.zenlavex.irhost.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TV companies and their models. tv_models.txt, beside this class, holds one line per company:
 * "Company:model1,model2", models being infrared code library file names. One model may belong to
 * several companies.
 */
public class TvCompany {

	private static final String TAG = "TvCompany";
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
		if (models != null) {
			return;
		}
		List<String> names = new ArrayList<String>();
		List<List<String>> lists = new ArrayList<List<String>>();
		InputStream in = TvCompany.class.getResourceAsStream(FILE_NAME);
		if (in == null) {
			LogUtil.e(TAG, "load()-" + FILE_NAME + " not found");
		} else {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.indexOf(':');
					if (colon <= 0) {
						continue;
					}
					List<String> lineModels = new ArrayList<String>();
					for (String model : line.substring(colon + 1).split(",")) {
						if (model.trim().length() > 0) {
							lineModels.add(model.trim());
						}
					}
					names.add(line.substring(0, colon).trim());
					lists.add(lineModels);
				}
			} catch (IOException e) {
				LogUtil.e(TAG, "load()-" + e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		companys = names;
		models = lists;
	}
}
