package pl.com.norveno.android.libs.mlas.adressforestsearch;

/**
 * A forest range of les_pol: the first 10 characters of its adr_les and its name.
 */
public class ForestRangeRecord {

    public final String adress;
    public final String name;

    public ForestRangeRecord(String adress, String name) {
        this.adress = adress;
        this.name = name;
    }

    @Override
    public String toString() {
        return name == null ? adress : adress + " " + name;
    }
}
