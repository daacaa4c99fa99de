package com.brabelia.license.info;

import com.brabelia.core.Plugin;
import com.brabelia.license.Messages;
import com.brabelia.license.exception.InvalidLicenseException;
import com.brabelia.license.exception.UnlicensedProductException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * License2 is a container for separately-performed checks on components of
 * a license.
 * <br>&nbsp;
 */
public class License2 {

	/**
	 * Locale.US keeps month abbreviations such as "Jan" fixed whatever the default locale is.
	 * parseDate and formatDate share this pattern, so formatted text parses back.
	 */
	static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy",Locale.US);//$NON-NLS-1$
	static final String defaultVersion = "3"; //$NON-NLS-1$

    /**
     * New instances start at defaultVersion "3". validate copies the version into any
     * InvalidLicenseException it throws.
     */
    String version = License2.defaultVersion;
    /**
     * Returns the version.
     * @return String
     */
    public String getVersion() {
        return this.version;
    }

    /**
     * Sets the version.
     * @param version The version to set
     */
    public void setVersion(String version) {
        this.version = version;
    }

	private LicenseKey key;
	private ProductInfo product;
	private IpSets ipSets;
	private ProductLicenses detail;

    /**
     * Returns the key.
     * @return LicenseKey
     */
    public LicenseKey getKey() {
        return this.key;
    }

	/**
	 * Sets the key.
	 * @param key The key to set
	 */
	public void setKey(LicenseKey key) {
		this.key = key;
	}

	/**
	 * Sets the product. 
	 * @param product The product to set
	 */
	public void setProduct(ProductInfo product) {
		this.product = product;
	}

    /**
     * Returns the product.
     * @return ProductInfo
     */
    public ProductInfo getProduct() {
        return this.product;
    }

	/**
	 * Returns the ipSets.
	 * @return IpSets
	 */
	public IpSets getIpSets() {
		return this.ipSets;
	}

	/**
	 * Sets the ipSets.
	 * @param ipSets The ipSets to set
	 */
	public void setIpSets(IpSets ipSets) {
		this.ipSets = ipSets;
	}

	/**
	 * Returns the detail.
	 * @return ProductLicenses
	 */
	public ProductLicenses getDetail() {
		return this.detail;
	}

	/**
	 * Sets the detail.
	 * @param detail The detail to set
	 */
	public void setDetail(ProductLicenses detail) {
		this.detail = detail;
	}

    public String fetchValidated( String prodName, String prodVers ) throws UnlicensedProductException, InvalidLicenseException {
		// The system-id check comes before reading detail, so a rejected pairing never yields
		// validity text.
		validate();
        return this.detail.getValidityInfo(prodName, prodVers);
    }

    public String fetchRaw( String prodName, String prodVers ) throws UnlicensedProductException, InvalidLicenseException {
        // Unlike the fetchValidated methods, no system-id check is made before the text is
        // returned.
        return this.detail.getLicenseText(prodName, prodVers);
    }

    /**
     * This is a static call on ProductLicenses and does not touch this instance's fields.
     */
    public void reset() { ProductLicenses.resetExpiryNotice(); }

    public String fetchValidatedByIndex( String prodName, String prodVers, int index ) throws UnlicensedProductException, InvalidLicenseException {
		validate();
        return this.detail.getValidityInfoForUnits(prodName, prodVers, index);
    }
    public String fetchValidatedFlagged( String prodName, String prodVers, boolean sysId ) throws UnlicensedProductException, InvalidLicenseException {
		validate();
		return this.detail.getValidityInfoOptIp(prodName, prodVers, sysId);
	}
    
    /**
     * Throws when Plugin.isValid rejects the pairing of this product's name with the key's system
     * id. The exception carries the current version. Needs both key and product set, or a
     * NullPointerException is raised first.
     */
    private void validate() throws InvalidLicenseException {
		String prodName = this.product.getProductName();
		String sysId = this.key.getSystemId();
        boolean sysValid = Plugin.isValid(prodName, sysId); 
		if(!sysValid) {
            String issueMsg = Messages.getString("ERR.003.016.0053",prodName,sysId); //$NON-NLS-1$
			throw new InvalidLicenseException("", this.version, issueMsg); //$NON-NLS-1$
		}
    }

	/**
	 * Returns the license block entitling the user to a product and version.
	 * @return The matching license block.
	 */
	public License lookupPart( String prodName, String prodVers )
	throws UnlicensedProductException, InvalidLicenseException {
        // Like lookupDetail, this skips validate and goes straight to detail.
        return this.detail.getBestLicense(prodName,prodVers);
    }

	/**
	 * Returns the license block entitling the user to a product and version.
	 * @return The matching license block.
	 */
	public License lookupDetail( String prodName, String prodVers, String userType, String unitsId )
	throws UnlicensedProductException, InvalidLicenseException {
        return this.detail.getBestLicenseForIp(prodName,prodVers,userType,unitsId);
    }

	/**
	 * Returns a detailed textual description of the License object, including IPSets and Product detail.
	 * @return String
	 */
	public String toString() {
		// The getters are used without null checks, so key, product, ipSets and detail must all be
		// set, as create does.
		StringBuffer target = new StringBuffer("License: version " + this.version);//$NON-NLS-1$
		target.append("\n").append(getKey().toString());//$NON-NLS-1$
		target.append("\n").append(getProduct().toString());//$NON-NLS-1$
		target.append("\n").append("Available IP Sets: " + getIpSets().toString());//$NON-NLS-1$ //$NON-NLS-2$
		target.append("\n").append(getDetail().toString());//$NON-NLS-1$
		return target.toString();
	}

    /**
     * Returns a textual description using the IP sets' and details' own descriptions.
     * @return String
     */
    public String describe() {
		StringBuffer target = new StringBuffer("License: version " + this.version);//$NON-NLS-1$
		target.append("\n").append(getKey().toString());//$NON-NLS-1$
		target.append("\n").append(getProduct().toString());//$NON-NLS-1$
		// Differs from toString only in using IpSets.describe and ProductLicenses.describeAll.
		target.append("\n").append("Available IP Sets: " + getIpSets().describe());//$NON-NLS-1$ //$NON-NLS-2$
		target.append("\n").append(getDetail().describeAll());//$NON-NLS-1$
		return target.toString();
	}

	/**
	 * Parses a date from the start of the string; returns null if none is found there.
	 * @param value The string to parse.
	 * @return Date
	 */
	public static Date parseDate(String value) {
		// The ParsePosition overload returns null instead of throwing ParseException when no date
		// starts at index 0. Trailing text after the date is ignored.
		return dateFormat.parse(value, new ParsePosition(0));
	}

    /**
     * Formats the date, or returns an empty string if it is null.
     * @param value The date to format.
     * @return String
     */
    public static String formatDate(Date value) {
		if(value != null) {
            return dateFormat.format(value);
        }
		else {
            // A null date becomes "", which parseDate turns back into null.
            return ""; //$NON-NLS-1$
        }
	}

    /**
     * Create a License
     * @param kind The kind of sample to create
     * @return License2
     */
    public static License2 create( int kind ) {
		// All four parts come from the same kind, so toString and describe can run on the result.
		License2 sample = new License2();
		sample.setKey(LicenseKey.createSample(kind));
		sample.setProduct(ProductInfo.createSample(kind));
		sample.setIpSets(IpSets.createSample(kind));
		sample.setDetail(ProductLicenses.createSampleLicenses(kind));
		return sample;
	}

	public static void main(String[] args) {
		License2 sample = License2.create(0);
        
		System.out.println(sample);
	}
    
}
