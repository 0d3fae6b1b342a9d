package eltabex.gui.actions;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import eltabex.PyroPrefs;
import eltabex.gui.CloudFDSDlg;

/** Utility functions for the CFD FEA cloud API. */
public class CloudFDSUtil {

	/**
	 * One shared client serves every request; each response is closed by its try block so
	 * connections return to the pool.
	 */
	private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

	private static final Logger LOGGER = Logger.getLogger(CloudFDSUtil.class.getName());
	public static final String API_VERSION = "v1";
	
	/**
	 * cloud service providers enum; the setting (system property) "eltabex.cloudFDSURL" can point
	 * CFD FEA at another address, e.g. the stand-in service of stubs/cloudfds.
	 */
	public enum CLOUD_PROVIDERS {
		CFD_FEA("CFD FEA", System.getProperty("eltabex.cloudFDSURL", "https://cloud.cfdfeaservice.it"));
		
		public final String name;
		public final String URI;
		
		CLOUD_PROVIDERS(String name, String URI) {
			this.name = name;
			this.URI = URI;
		}	// end of Constructor()


		@Override
		public String toString() {
			return name;
		}
	}
	
	/** Executed state of the job. */
	public enum FDS_FEA_STATUS {
		COMPLETED(10),
		ERROR(60),
		PENDING(20),
		RUNNING(30),
		STOPPING(40),
		STOPPED(50);
		
		public final int code;
		
		// Constructor:
		FDS_FEA_STATUS(int code) {
			this.code = code;
		}	// end of Constructor()

	}	// end of enum FDS_FEA_STATUS
	
	
	/**
	 * Returns the status with the matching code; an unknown code trips the assert when assertions
	 * are on and otherwise yields null.
	 */
	public static FDS_FEA_STATUS getStatusFromCode(long code) {
		for(FDS_FEA_STATUS status : FDS_FEA_STATUS.values()) {
			if(status.code == code) {
				return status;
			}
		}

		assert(false);
		return null;
	}	// end of getStatusFromCode()
	
	
	/* CFD FEA API functions */
	
	/**
	 * Gets the CFD FEA folder name
	 *
	 * @param outfile FDS input file in .fds format
	 * @return GC folder name
	 */
	public static String getFolderName(File outfile) {
		// The millisecond suffix keeps repeated uploads of the same file in separate folders, e.g.
		// "model.fds_1700000000000".
		return outfile.getName() + "_" + System.currentTimeMillis();
	}	// end of getFolderName()
	
	
	/**
	 * Requests an url to upload the sim files
	 *
	 * @param outfile   in file in .fds format
	 * @param CFDFEAFolder  name of the folder to create in CFD FEA cloud to which files will be uploaded
	 * @param params      @see CloudFDSDlg.CFD_FEA_Params
	 * @return the URL for uploading the sim
	 * @throws org.apache.http.HttpException
	 * @throws java.io.IOException
	 * @throws org.json.simple.parser.ParseException
	 */
	public static String getUploadLocation(File outfile, String CFDFEAFolder, CloudFDSDlg.CFD_FEA_Params params)
		throws HttpException, IOException, ParseException {
		
		HttpPost request = new HttpPost(params.uri + "/api/v1/storage/upload/url");
		
		// add headers
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("api-key", params.apiKey);
		
		JSONObject data = new JSONObject();
		data.put("dirname", CFDFEAFolder);
		data.put("basename", outfile.getName());
		data.put("contentType", "application/octet-stream");
		
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		
		try {
			StringEntity jsonEntity = new StringEntity(payload.toString());
			request.setEntity(jsonEntity);
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			// Failures are logged here and rethrown so callers still see them.
			throw e;
		}
		
		try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(response.getStatusLine().toString());
			}
			
			JSONParser parser = new JSONParser();
			JSONObject jsonRes = (JSONObject) parser.parse(EntityUtils.toString(response.getEntity()));

			// The returned "url" is the target that uploadFile PUTs the file to.
			return jsonRes.get("url").toString();
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of getUploadLocation()
	/**
	 * Upload the output file to the given location
	 *
	 * @param gfcFolder the upload location
	 * @param outFile   in file in .fds format
	 * @throws org.apache.http.HttpException
	 * @throws java.io.IOException
	 */
	public static void uploadFile(String gfcFolder, File outFile) throws HttpException, IOException {
		// The PUT goes straight to the URL from getUploadLocation, so no api-key header is sent.
		HttpPut request = new HttpPut(gfcFolder);
		request.addHeader("Content-Type", "application/octet-stream");

		request.setEntity(new FileEntity(outFile));

		try (CloseableHttpResponse uploadFileRes = HTTP_CLIENT.execute(request)) {
			if (uploadFileRes.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(uploadFileRes.getStatusLine().toString());
			}
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of uploadFile()
	
	
	/**
	 * Get details of the folder
	 *
	 * @param id of the folder
	 * @return the folder details
	 * @throws java.io.IOException
	 * @throws org.apache.http.HttpException
	 * @throws org.json.simple.parser.ParseException
	 */
	public static JSONObject getDownloadMetadata(long id) throws IOException, HttpException, ParseException {
		// Unlike the calls taking params, this one reads the stored key and the fixed provider
		// address.
		String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
		if(apiKey.isEmpty()) {
			throw new HttpException("No valid CFD FEA API key.");
		}

		HttpGet request = new HttpGet(String.format("%s/api/v1/storage/%d/download/url",
				CLOUD_PROVIDERS.CFD_FEA.URI, id));
		request.addHeader("api-key", apiKey);
		
		 // The status code is not checked here, so an error body is parsed as if it were the
		 // result.
		 try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			String responseString = EntityUtils.toString(response.getEntity());
			JSONParser jsonParser = new JSONParser();
			return (JSONObject) jsonParser.parse(responseString);
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of getDownloadMetadata()

	
	/** returns the simulation results. */
	public static JSONObject getSimulationResults(String folderName) throws IOException,
			HttpException, ParseException {
		String apiKey = PyroPrefs.getString(PyroPrefs.FDSFEA_ApiKey);
		if(apiKey.isEmpty()) {
			// A missing key gives null rather than an exception, so callers must check for null.
			return null;
		}

		HttpPost request = new HttpPost(CLOUD_PROVIDERS.CFD_FEA.URI + "/api/v1/storage/view");

		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("api-key", apiKey);

		JSONObject data = new JSONObject();
		JSONObject payload = new JSONObject();

		// The path joins folder and archive name with a backslash.
		data.put("path", folderName + "\\FDS.tar.gz");
		payload.put("data", data);

		StringEntity jsonEntity = new StringEntity(payload.toJSONString());
		request.setEntity(jsonEntity);

		try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			String responseString = EntityUtils.toString(response.getEntity());
			JSONParser jsonParser = new JSONParser();
			return (JSONObject) jsonParser.parse(responseString);
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of getSimulationResults()


	/**
	 * Get details of the sim
	 *
	 * @param params CFD FEA cloud provider params
	 * @param id     of the sim job
	 * @return the sim details
	 * @throws java.io.IOException
	 * @throws org.apache.http.HttpException
	 * @throws org.json.simple.parser.ParseException
	 */
	private static JSONObject getSimulationData(CloudFDSDlg.CFD_FEA_Params params, int id) throws IOException,
			HttpException, ParseException {

		HttpGet request = new HttpGet(params.uri + "/api/v1/simulation/" + id);
		request.addHeader("Accept", "application/json");
		request.addHeader("api-key", params.apiKey);

		try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(response.getStatusLine().toString());
			}
			String responseString = EntityUtils.toString(response.getEntity());
			JSONParser jsonParser = new JSONParser();
			return (JSONObject) jsonParser.parse(responseString);
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of getSimulationData()
	
	
	/**
	 * Send command to start the job
	 *
	 * @param CFDFEAFolder directory of where the .fds file has been uploaded to
	 * @param params     CFD FEA cloud provider params
	 * @return job id
	 * @throws java.io.IOException
	 * @throws org.json.simple.parser.ParseException
	 * @throws org.apache.http.HttpException
	 */
	public static int startSim(String CFDFEAFolder, CloudFDSDlg.CFD_FEA_Params params) throws IOException,
			ParseException, HttpException {
		
		HttpPost request = new HttpPost(params.uri + "/api/v1/simulation");
		
		// add headers
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		// Only this call trims the key; the others send it as given.
		request.addHeader("api-key", params.apiKey.trim());
		
		// add data
		JSONObject data = new JSONObject();
		data.put("cpu", String.valueOf(params.numCores));
		data.put("ram", params.ramOpts.value);
		data.put("folder", CFDFEAFolder);
		data.put("script", params.version.value);
		// Dots in the version are replaced with dashes, e.g. "2023.3.1206" becomes
		// "eltabex_2023-3-1206".
		data.put("source", "eltabex_" + "2023.3.1206".replace(".", "-"));
		
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		
		StringEntity jsonEntity = new StringEntity(payload.toJSONString());
		request.setEntity(jsonEntity);
		
		try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(response.getStatusLine().toString());
			}
			
			// The body must be a bare integer; decode also accepts hex or octal forms and throws
			// NumberFormatException on anything else.
			return Integer.decode(EntityUtils.toString(response.getEntity()));
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of startSim()
	
	
	/**
	 * @param params    CFD FEA cloud provider params
	 * @param id        job id
	 * @param forceStop whether to stop the job instantly or not
	 */
	public static void stopSim(CloudFDSDlg.CFD_FEA_Params params, int id, boolean forceStop) {
		HttpPut request = new HttpPut(params.uri + "/api/v1/simulation/" + id + "/stop");
		
		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("api-key", params.apiKey);
		
		JSONObject data = new JSONObject();
		// Force stop sends SIGINT; otherwise SIGTSTP is sent.
		data.put("signal", forceStop ? "SIGINT" : "SIGTSTP");
		
		JSONObject payload = new JSONObject();
		payload.put("data", data);
		
		try {
			StringEntity jsonEntity = new StringEntity(payload.toJSONString());
			request.setEntity(jsonEntity);
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
		}

		// Errors here are only logged, never thrown, so callers cannot tell whether the stop was
		// accepted.
		try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(response.getStatusLine().toString());
			}
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
		}
	}	// end of stopSim()
	
	
	/**
	 * @param provider the CFD FEA cloud provider
	 * @param apiKey   api key for the requested provider
	 * @return the list of user simulations
	 * @throws HttpException
	 * @throws ParseException
	 * @throws IOException
	 */
	public static JSONArray getSimsList(CLOUD_PROVIDERS provider, String apiKey) throws HttpException,
			ParseException, IOException {

		HttpGet request = new HttpGet(String.format("%s/api/%s/simulation", provider.URI, API_VERSION));

		request.addHeader("Content-Type", "application/json");
		request.addHeader("Accept", "application/json");
		request.addHeader("api-key", apiKey);

		try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new HttpException(response.getStatusLine().toString());
			}
			String responseString = EntityUtils.toString(response.getEntity());

			JSONParser jsonParser = new JSONParser();
			return (JSONArray) jsonParser.parse(responseString);
		} catch(Exception e) {
            LOGGER.log(Level.WARNING, e.toString(), e);
			throw e;
		}
	}	// end of getSimsList()


}	// end of class CloudFDSUtil
