package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields read from a travel document and its MRZ, passed between Android components as a
 * Parcelable. Every field is public and can be changed directly.
 */
public class MRZData implements Parcelable {
    /**
     * Document type. Either on the document or with a magnifying glass (ply for passport, etc.)
     */
    public String type;

    /**
     * From the MRZ
     */
    public String documentType;

    /**
     * Issuing state or organization
     */
    public String issuer;

    /**
     * The document number
     */
    public String documentNumber;

    /**
     * Date of birth. As on the document
     */
    public String dateOfBirth;

    /**
     * Whether we believe the subject of the document is female (or, male)
     */
    public boolean isFemale;

    /**
     * Expiration date of the document
     */
    public String expirationDate;

    /**
     * The nationality of the subject. Either on the document or with a magnifying glass
     */
    public String nationality;

    /**
     * The last (or, sur) name of the subject on the document
     */
    public String lastName;

    /**
     * The (first and middle) names of the subject
     */
    public String[] givenNames;

    /**
     * Constructor
     *
     * @param type           Document type. Either on the document or with a magnifying glass
     * @param documentType   Document type. From the MRZ
     * @param issuer         Issuing state or organization
     * @param documentNumber The document number
     * @param dateOfBirth    Date of birth. As on the document
     * @param isFemale       Whether we believe the subject of the document is female (or male)
     * @param expirationDate Expiration date of the document
     * @param nationality    The nationality of the subject. Either on the document or with a magnifying glass
     * @param lastName       The last (or sur) name of the subject on the document
     * @param givenNames     The (first and middle) names of the subject
     */
    public MRZData(String type, String documentType, String issuer, String documentNumber, String dateOfBirth, boolean isFemale, String expirationDate, String nationality, String lastName, String[] givenNames) {
        // Stores the arguments as given. The givenNames array is kept by reference, not copied, so
        // later changes by the caller show through.
        this.type = type;
        this.documentType = documentType;
        this.issuer = issuer;
        this.documentNumber = documentNumber;
        this.dateOfBirth = dateOfBirth;
        this.isFemale = isFemale;
        this.expirationDate = expirationDate;
        this.nationality = nationality;
        this.lastName = lastName;
        this.givenNames = givenNames;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel stores no field
     * names, so moving a read, such as the isFemale byte, or adding a field on only one side
     * shifts every later value into the wrong field.
     */
    protected MRZData(Parcel in) {
        type = in.readString();
        documentType = in.readString();
        issuer = in.readString();
        documentNumber = in.readString();
        dateOfBirth = in.readString();
        // Any nonzero byte reads as true, though writeToParcel only ever writes 1 or 0.
        isFemale = in.readByte() != 0;
        expirationDate = in.readString();
        nationality = in.readString();
        lastName = in.readString();
        // createStringArray returns null for an array written as null, and keeps the order of the
        // given names.
        givenNames = in.createStringArray();
    }

    /**
     * Android finds this factory by the exact name CREATOR, so renaming it or making it non-static
     * breaks unparceling.
     */
    public static final Creator<MRZData> CREATOR = new Creator<MRZData>() {
        @Override
        public MRZData createFromParcel(Parcel in) {
            return new MRZData(in);
        }

        @Override
        public MRZData[] newArray(int size) {
            return new MRZData[size];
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
     * The strings and the givenNames array may be null. Parcel records null with a marker, so the
     * reading constructor restores null, not an empty value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(documentType);
        dest.writeString(issuer);
        dest.writeString(documentNumber);
        dest.writeString(dateOfBirth);
        // The boolean travels as a single byte, 1 for true and 0 for false. The reading
        // constructor must consume exactly one byte at this position.
        dest.writeByte((byte) (isFemale ? 1 : 0));
        dest.writeString(expirationDate);
        dest.writeString(nationality);
        dest.writeString(lastName);
        dest.writeStringArray(givenNames);
    }

    /**
     * Get document type. Either on the document or with a magnifying glass (ply for passport, etc.)
     *
     * @return Document type. Either on the document or with a magnifying glass (ply for passport, etc.)
     */
    public String getType() {
        return type;
    }

    /**
     * Get document type. From the MRZ
     *
     * @return Document type. From the MRZ
     */
    public String getDocumentType() {
        return documentType;
    }

    /**
     * Issuing state or organization
     *
     * @return Issuing state or organization
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Get the document number
     *
     * @return The document number
     */
    public String getDocumentNumber() {
        return documentNumber;
    }

    /**
     * Get the date of birth. As on the document
     *
     * @return The date of birth. As on the document
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Whether we believe the subject of the document is female (or male)
     *
     * @return Whether we believe the subject of the document is female (or male)
     */
    public boolean isFemale() {
        return isFemale;
    }

    /**
     * Get the expiration date of the document
     *
     * @return The expiration date of the document
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    /**
     * Get the nationality of the subject. Either on the document or with a magnifying glass
     *
     * @return The nationality of the subject. Either on the document or with a magnifying glass
     */
    public String getNationality() {
        return nationality;
    }

    /**
     * Get the last (or, sur) name of the subject on the document
     *
     * @return The last (or, sur) name of the subject on the document
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Get the (first and middle) names of the subject
     *
     * @return The (first and middle) names of the subject
     */
    public String[] getGivenNames() {
        // Returns the held array itself, so changing its elements changes this object.
        return givenNames;
    }
}
