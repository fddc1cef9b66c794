package com.zalrafen.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Personal details of the holder, passed between Android components as a Parcelable. Every field
 * is public and can be changed directly.
 */
public class PersonalData implements Parcelable {

    /**
     * Holder's full name
     */
    public String nameOfHolder;

    /**
     * Modified (DG11) data such as legal aliases, maiden name, aka, etc.
     */
    public String[] otherNames;

    /**
     * Personal (tax) number of the subject
     */
    public String personalNumber;

    /**
     * Date of birth of the subject
     */
    public String dateOfBirth;

    /**
     * Place (or country) of birth of the subject
     */
    public String placeOfBirth;

    /**
     * Address details of the subject
     */
    public String permanentAddress;

    /**
     * Phone numbers of the subject
     */
    public String telephone;

    /**
     * Profession(s) of the subject
     */
    public String profession;

    /**
     * Title(s) of the subject
     */
    public String title;

    /**
     * Further information or observations from the subject
     */
    public String personalSummary;

    /**
     * Image evidence describing how the subject's citizenship was acquired
     */
    public byte[] proofOfCitizenship;

    /**
     * Other valid passport or residency cards in the possession of the card holder
     */
    public String otherTDNumbers;

    /**
     * Details of who took custody of the card
     */
    public String custodyInformation;

    /**
     * Stores the arguments as given. The otherNames and proofOfCitizenship arrays are kept by
     * reference, not copied, so later changes by the caller show through.
     */
    public PersonalData(String nameOfHolder, String[] otherNames, String personalNumber, String dateOfBirth, String placeOfBirth, String permanentAddress, String telephone, String profession, String title, String personalSummary, byte[] proofOfCitizenship, String otherTDNumbers, String custodyInformation) {
        this.nameOfHolder = nameOfHolder;
        this.otherNames = otherNames;
        this.personalNumber = personalNumber;
        this.dateOfBirth = dateOfBirth;
        this.placeOfBirth = placeOfBirth;
        this.permanentAddress = permanentAddress;
        this.telephone = telephone;
        this.profession = profession;
        this.title = title;
        this.personalSummary = personalSummary;
        this.proofOfCitizenship = proofOfCitizenship;
        this.otherTDNumbers = otherTDNumbers;
        this.custodyInformation = custodyInformation;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A Parcel stores no field
     * names, so the string array, the byte array and the strings must stay at the same positions
     * on both sides. Otherwise the reads fall out of step and later fields get wrong values.
     */
    protected PersonalData(Parcel in) {
        nameOfHolder = in.readString();
        otherNames = in.createStringArray();
        personalNumber = in.readString();
        dateOfBirth = in.readString();
        placeOfBirth = in.readString();
        permanentAddress = in.readString();
        telephone = in.readString();
        profession = in.readString();
        title = in.readString();
        personalSummary = in.readString();
        // createByteArray returns null for an array written as null, and otherwise returns a new
        // array of the stored length.
        proofOfCitizenship = in.createByteArray();
        otherTDNumbers = in.readString();
        custodyInformation = in.readString();
    }

    /**
     * Android finds this factory by the exact name CREATOR, so renaming it or making it non-static
     * breaks unparceling.
     */
    public static final Creator<PersonalData> CREATOR = new Creator<PersonalData>() {
        @Override
        public PersonalData createFromParcel(Parcel in) {
            return new PersonalData(in);
        }

        @Override
        public PersonalData[] newArray(int size) {
            return new PersonalData[size];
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
     * Any string or array field may be null. Parcel records null with a marker, so the reading
     * constructor restores null, not an empty value or an empty array.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameOfHolder);
        dest.writeStringArray(otherNames);
        dest.writeString(personalNumber);
        dest.writeString(dateOfBirth);
        dest.writeString(placeOfBirth);
        dest.writeString(permanentAddress);
        dest.writeString(telephone);
        dest.writeString(profession);
        dest.writeString(title);
        dest.writeString(personalSummary);
        // writeByteArray writes the length and then every byte of the image. A large
        // proofOfCitizenship makes the Parcel large, and a Binder transaction that is too big
        // fails with TransactionTooLargeException.
        dest.writeByteArray(proofOfCitizenship);
        dest.writeString(otherTDNumbers);
        dest.writeString(custodyInformation);
    }

    /**
     * Get the Holder's full name
     *
     * @return Holder's full name
     */
    public String getNameOfHolder() {
        return nameOfHolder;
    }

    /**
     * Get the modified (DG11) data such as legal aliases, maiden name, aka, etc.
     *
     * @return Modified (DG11) data such as legal aliases, maiden name, aka, etc.
     */
    public String[] getOtherNames() {
        // Returns the held array itself, so changing its elements changes this object.
        return otherNames;
    }

    /**
     * Get the Personal (tax) number of the subject
     *
     * @return Personal (tax) number of the subject
     */
    public String getPersonalNumber() {
        return personalNumber;
    }

    /**
     * Get the Date of birth of the subject
     *
     * @return Date of birth of the subject
     */
    public String getDateOfBirth() {
        return dateOfBirth;
    }

    /**
     * Get the Place (or country) of birth of the subject
     *
     * @return Place (or country) of birth of the subject
     */
    public String getPlaceOfBirth() {
        return placeOfBirth;
    }

    /**
     * Get the Address details of the subject
     *
     * @return Address details of the subject
     */
    public String getPermanentAddress() {
        return permanentAddress;
    }

    /**
     * Get the Phone numbers of the subject
     *
     * @return Phone numbers of the subject
     */
    public String getTelephone() {
        return telephone;
    }

    /**
     * Get the Profession(s) of the subject
     *
     * @return Profession(s) of the subject
     */
    public String getProfession() {
        return profession;
    }

    /**
     * Get Title(s) of the subject
     *
     * @return Title(s) of the subject
     */
    public String getTitle() {
        return title;
    }

    /**
     * Get Further information or observations from the subject
     *
     * @return Further information or observations from the subject
     */
    public String getPersonalSummary() {
        return personalSummary;
    }

    /**
     * Get the Image evidence of how the subject's citizenship was acquired
     *
     * @return Image evidence of how the subject's citizenship was acquired
     */
    public byte[] getProofOfCitizenship() {
        // Returns the held byte array itself, so writing into it changes this object's image data.
        return proofOfCitizenship;
    }

    /**
     * Get Other valid passport or residency cards in the possession of the
     * card holder
     *
     * @return Other valid passport or residency cards in the possession of the card holder
     */
    public String getOtherTDNumbers() {
        return otherTDNumbers;
    }

    /**
     * Get Details of who took custody of the card
     *
     * @return Details of who took custody of the card
     */
    public String getCustodyInformation() {
        return custodyInformation;
    }
}
