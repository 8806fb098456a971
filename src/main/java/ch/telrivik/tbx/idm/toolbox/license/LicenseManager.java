/*
 * Turns License records into Base64 strings and back with Java serialization, and keeps decoded
 * licenses in memory by name. createLicense builds and encodes a record. addLicense decodes such a
 * string and stores the result under the given name for getLicense. Decoding accepts no class
 * other than License in the stream.
 */
package ch.telrivik.tbx.idm.toolbox.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class LicenseManager {
	
	private HashMap<String, License> Licenses = new HashMap<String,License>();
	
	public void addLicense(String sLicName, String sLicense){
		
		try {
			Licenses.put(sLicName, decodeLicense(sLicense));
		} catch (Exception e) {
			// On a decoding failure the error is printed and nothing is stored, so getLicense
			// returns null or the entry stored earlier under that name.
			System.out.println(e.getMessage());;
		}
	}
	
	public License getLicense(String sLicenseName){
		return Licenses.get(sLicenseName);
		
	}
	
	public String createLicense(String sLicenseName,String sLicenseKey, String sValidTo,boolean bTrial){
				
		License license = new License();
		
		license.sLicenseKey = sLicenseKey;
		license.sLicenseName = sLicenseName;
		license.sValidTo = sValidTo;
		license.bTrial = bTrial;
		
		try {
			return encodeLicense(license);
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}
		// An empty string signals that encoding failed.
		return "";
		
		
	}
	
	public String createLicense(String sLicenseName,String sLicenseKey,String sValidTo){
		// Leaving out the trial flag makes a non-trial license, unlike License's field default of
		// true.
		return createLicense(sLicenseName, sLicenseKey, sValidTo,false);
		
	}
	
	private License decodeLicense(String lic) throws IOException, ClassNotFoundException {
		byte[] decoded = Base64.decodeBase64(lic.getBytes());
		ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
		ObjectInputStream ois = new ObjectInputStream(bais) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Any class in the stream other than License is rejected before it is loaded.
				if (!License.class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "Unexpected class in license data");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				// Proxy classes are refused outright, because a License is never a proxy.
				throw new InvalidClassException("Unexpected proxy class in license data");
			}
		};
		License oLic = (License) ois.readObject();
		ois.close();
		return oLic;
	}

	private String encodeLicense(License lic) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(lic);
		oos.close();
		// encodeBase64 gives unchunked ASCII output, so the string has no line breaks.
		String encoded = new String(Base64.encodeBase64(baos.toByteArray()));
		return encoded;
	}
}
