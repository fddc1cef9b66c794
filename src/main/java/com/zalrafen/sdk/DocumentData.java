package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Card document fields that can be passed between Android components as a Parcelable. Every field
 * is public and can also be set directly, so the getters are not the only access.
 */
public class DocumentData implements Parcelable {

    /**
     * The name of the authority that issued this card
     */
    public String issuingAuthority;

    /**
     * The date on which the card was issued
     */
    public String dateOfIssue;

    /**
     * The full names of the other holders of the card
     */
    public String[] otherPersons;

    /**
     * The person or authority who/which issued an endorsement and the
     * type/details of the endorsement
     */
    public String endorsements;

    /**
     * Information that indicates tax requirements when exercising a privilege.
     * For example, a reference to a statute or regulation
     */
    public String taxRequirements;

    /**
     * The date the document's personalized data was added to the document
     */
    public String documentPersonalizationDate;

    /**
     * The serial number of the system that added personalized data to the
     * document
     */
    public String serialNumberPersonalizationSystem;

    /**
     * Stores the arguments as given. The otherPersons array is kept by reference, not copied, so
     * later changes by the caller show through here.
     */
    public DocumentData(String issuingAuthority, String dateOfIssue, String[] otherPersons, String endorsements, String taxRequirements, String documentPersonalizationDate, String serialNumberPersonalizationSystem) {
        this.issuingAuthority = issuingAuthority;
        this.dateOfIssue = dateOfIssue;
        this.otherPersons = otherPersons;
        this.endorsements = endorsements;
        this.taxRequirements = taxRequirements;
        this.documentPersonalizationDate = documentPersonalizationDate;
        this.serialNumberPersonalizationSystem = serialNumberPersonalizationSystem;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel stores no field
     * names, so if one side is reordered or gains a field, every later value lands in the wrong
     * field.
     */
    protected DocumentData(Parcel in) {
        issuingAuthority = in.readString();
        dateOfIssue = in.readString();
        // createStringArray returns null for an array written as null, and keeps the element
        // order.
        otherPersons = in.createStringArray();
        endorsements = in.readString();
        taxRequirements = in.readString();
        documentPersonalizationDate = in.readString();
        serialNumberPersonalizationSystem = in.readString();
    }

    /**
     * Android finds this factory by the exact name CREATOR, so renaming it or making it non-static
     * breaks unparceling.
     */
    public static final Creator<DocumentData> CREATOR = new Creator<DocumentData>() {
        @Override
        public DocumentData createFromParcel(Parcel in) {
            return new DocumentData(in);
        }

        @Override
        public DocumentData[] newArray(int size) {
            return new DocumentData[size];
        }
    };

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any string or the otherPersons array may be null. Parcel records null with a marker, so the
     * reading constructor gets null back, not an empty value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(issuingAuthority);
        dest.writeString(dateOfIssue);
        dest.writeStringArray(otherPersons);
        dest.writeString(endorsements);
        dest.writeString(taxRequirements);
        dest.writeString(documentPersonalizationDate);
        dest.writeString(serialNumberPersonalizationSystem);
    }

    /**
     * Get the name of the authority that issued this card
     *
     * @return The name of the authority that issued this card
     */
    public String getIssuingAuthority() {
        return issuingAuthority;
    }

    /**
     * Get the date on which the card was issued
     *
     * @return The date on which the card was issued
     */
    public String getDateOfIssue() {
        return dateOfIssue;
    }

    /**
     * Get the full names of the other holders of the card
     *
     * @return The full names of the other holders of the card
     */
    public String[] getOtherPersons() {
        // Returns the held array itself, so changing its elements changes this object.
        return otherPersons;
    }

    /**
     * Get the person or authority who/which issued an endorsement and the
     * type/details of the endorsement
     *
     * @return The person or authority who/which issued an endorsement and the
     * type/details of the endorsement
     */
    public String getEndorsements() {
        return endorsements;
    }

    /**
     * Get the Information that indicates tax requirements when exercising a
     * privilege. For example, a reference to a statute or regulation
     *
     * @return The Information that indicates tax requirements when exercising a
     * privilege. For example, a reference to a statute or regulation
     */
    public String getTaxRequirements() {
        return taxRequirements;
    }

    /**
     * Get the date the document's personalized data was added to the document
     *
     * @return The date the document's personalized data was added to the document
     */
    public String getDocumentPersonalizationDate() {
        return documentPersonalizationDate;
    }

    /**
     * Get the serial number of the system that added personalized data to the
     * document
     *
     * @return The serial number of the system that added personalized data to
     * the document
     */
    public String getSerialNumberPersonalizationSystem() {
        return serialNumberPersonalizationSystem;
    }
}
