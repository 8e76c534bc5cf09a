package com.zenlavex.irhost.infrared;

import android.content.Context;

import com.zenlavex.irhost.R;
import com.zenlavex.irhost.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Air-conditioner models per company. air_models.txt, beside this class, holds one line per
 * company in the order of R.array.companys, each a comma-separated list of infrared code library
 * file names.
 */
public class AirCompany {

	private static final String TAG = "AirCompany";
	private static final String FILE_NAME = "air_models.txt";

	private static List<List<String>> models;

	/**
	 * A copy of the company's models; empty for a position out of range.
	 */
	public static List<String> getModelsByCompanyPosition(int position) {
		List<List<String>> all = getModels();
		if (position < 0 || position >= all.size()) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(all.get(position));
	}

	/**
	 * The R.array.companys name of the first company having this model, or "".
	 */
	public static String getCompanyByModel(Context context, String model) {
		String[] companys = context.getResources().getStringArray(R.array.companys);
		List<List<String>> all = getModels();
		for (int i = 0; i < all.size() && i < companys.length; i++) {
			if (all.get(i).contains(model)) {
				return companys[i];
			}
		}
		return "";
	}

	private static synchronized List<List<String>> getModels() {
		if (models == null) {
			models = readModelLines(FILE_NAME, null);
		}
		return models;
	}

	/**
	 * One list of models per non-empty line of the file beside this class. A line may start with
	 * "Company:"; that name then goes into names.
	 */
	static List<List<String>> readModelLines(String fileName, List<String> names) {
		List<List<String>> list = new ArrayList<List<String>>();
		InputStream in = AirCompany.class.getResourceAsStream(fileName);
		if (in == null) {
			LogUtil.e(TAG, "readModelLines()-" + fileName + " not found");
			return list;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() == 0) {
					continue;
				}
				int colon = line.indexOf(':');
				if (names != null) {
					names.add(line.substring(0, colon).trim());
				}
				List<String> lineModels = new ArrayList<String>();
				for (String model : line.substring(colon + 1).split(",")) {
					if (model.trim().length() > 0) {
						lineModels.add(model.trim());
					}
				}
				list.add(lineModels);
			}
		} catch (IOException e) {
			LogUtil.e(TAG, "readModelLines()-" + e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return list;
	}
}
