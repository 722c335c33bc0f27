/*
 * Decodes a Base64 header into a JSON object and copies the pk, u, cck and prodType keys into a
 * string map, skipping any that are absent or empty.
 */
package com.dorrerio.accesscontrol.util;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CctxUtils {

	private static final Logger logger = LogManager.getLogger(CctxUtils.class);

	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getCCTX(String headerCctx) {

		// Stays null only when the header is null; once the map exists, a later failure still
		// returns it, empty or holding the keys copied before the error.
		HashMap<String, String> cctx = null;

		try {

			if (headerCctx != null) {
				cctx = new HashMap<String, String>();

				// Decoding uses the platform default charset; malformed Base64, JSON that is not
				// an object, or a non-string value throws into the catch block.
				String decodedCctx = new String(java.util.Base64.getDecoder().decode(headerCctx));
				JSONObject cctxObj = (JSONObject) new JSONParser().parse(decodedCctx);

				if (cctxObj != null) {

					if (cctxObj.get("pk") != null) {
						String pk = (String) cctxObj.get("pk");
						if (pk != null && !pk.isEmpty()) {
							cctx.put("pk", pk);
						}
					}

					if (cctxObj.get("u") != null) {
						String u = (String) cctxObj.get("u");
						if (u != null && !u.isEmpty()) {
							cctx.put("u", u);
						}
					}

					if (cctxObj.get("cck") != null) {
						String cck = (String) cctxObj.get("cck");
						if (cck != null && !cck.isEmpty()) {
							cctx.put("cck", cck);
						}
					}

					if (cctxObj.get("prodType") != null) {
						String prodType = (String) cctxObj.get("prodType");
						if (prodType != null && !prodType.isEmpty()) {
							cctx.put("prodType", prodType);
						}
					}

				}
			}

		} catch (Exception e) {
			logger.error("Error while processing CCTX header", e);
		}

		return cctx;
	}
}
