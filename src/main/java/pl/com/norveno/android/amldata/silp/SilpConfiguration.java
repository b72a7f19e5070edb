package pl.com.norveno.android.amldata.silp;

import java.io.Serializable;
import java.util.Locale;

/**
 * Where and as whom the SILP server is asked for a project: the server's address (with its scheme)
 * and port, the login and password, and the forest district's database, named either directly or
 * by its RDLP and forest district numbers.
 */
public class SilpConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String address;

	private final int port;

	private final String login;

	private String pass;

	private final String dbNrRdlp;

	private final Integer dbNrInspectorate;

	private final String dbName;

	public SilpConfiguration(String address, int port, String login, String dbNrRdlp, Integer dbNrInspectorate) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbNrRdlp = dbNrRdlp;
		this.dbNrInspectorate = dbNrInspectorate;
		this.dbName = null;
	}

	public SilpConfiguration(String address, int port, String login, String dbName) {
		this.address = address;
		this.port = port;
		this.login = login;
		this.dbNrRdlp = "-1";
		this.dbNrInspectorate = -1;
		this.dbName = dbName;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getLogin() {
		return login;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getDbNrRdlp() {
		return dbNrRdlp;
	}

	public Integer getDbNrInspectorate() {
		return dbNrInspectorate;
	}

	/**
	 * The database named, or else the one of the RDLP and forest district numbers, two digits each:
	 * RDLP 7 and district 12 give "0712".
	 */
	public String getDbName() {
		if (dbName != null) {
			return dbName;
		}
		return String.format(Locale.ENGLISH, "%02d%02d", Integer.valueOf(dbNrRdlp), dbNrInspectorate);
	}
}
