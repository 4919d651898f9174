/*
 * Defines and maintains the app's local SQLite schema through Android's SQLiteOpenHelper. Opening
 * the database for the first time runs onCreate, and opening a file whose stored version is below
 * 13 runs onUpgrade, which simply reruns onCreate. onCreate makes the bottle, profile, producer,
 * device, tracing and wine-profile tables only where they are missing. It then adds later columns
 * one at a time after columnExists reports them absent, so the same statements serve both a fresh
 * install and an older file. The two country lookup tables work differently: each run of onCreate
 * drops, recreates and refills them, so their rows always match the lists written here.
 */
package app.bottle.store;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Keeps no state of its own beyond what SQLiteOpenHelper holds. Callers get a database from the
 * inherited getWritableDatabase or getReadableDatabase, and that first request is when onCreate or
 * onUpgrade runs, with the open database passed in as the db argument.
 */
public class WineDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Schema version recorded inside the database file. Raising it makes the helper call onUpgrade
     * on the next open of an existing file; for example, a file stored at 12 goes through
     * onUpgrade with oldVersion 12 and newVersion 13. A value below the stored one reaches the
     * inherited onDowngrade instead, which by default throws rather than changing the schema.
     */
    private static final int DATABASE_VERSION = 13;
    /**
     * File name inside the app's private databases directory. Changing it makes the helper create
     * and open a different file, and the data in the old file can no longer be reached through
     * this class.
     */
    private static final String DATABASE_NAME = "MyDatabase.db";

    /**
     * Only records the context, name and version. The file is not opened or created until a
     * database is first requested, so building the helper does no disk work and cannot fail on
     * schema errors.
     */
    public WineDatabaseHelper(Context context){
        // A null cursor factory means queries through this helper return the platform's default
        // cursor type.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Reports whether a table has a column by reading the column names of an empty result. LIMIT 0
     * returns no rows, yet the cursor still describes every column, so no row data is read. Any
     * exception, such as a missing table, yields false instead of propagating, so a missing table
     * and a missing column look the same. onCreate calls this only after its create statements,
     * which keeps the two cases apart there.
     */
    public final boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        boolean exists;
        Cursor cursor = null;
        try {
            // The table name is joined into the SQL text as is, because identifiers cannot be
            // bound as parameters. A name that is not a real table makes rawQuery throw, and the
            // method then returns false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            // getColumnIndex returns -1 for an unknown name. For example, asking Bottle for
            // exit_at before it is added gives -1 and so false; once the column exists, the result
            // is a non-negative index and true.
            exists = (cursor.getColumnIndex(columnName) != -1);
        } catch (Exception e) {
            // Swallowing the exception keeps a schema check from aborting onCreate. The cost is
            // that a failed query and an absent column both report false, and the caller then goes
            // on to issue its ALTER statement.
            exists = false;
        } finally {
            // Closing in finally releases the cursor on both the normal and the exception path.
            // The null check covers rawQuery throwing before any cursor was assigned.
            if (cursor != null) {
                cursor.close();
            }
        }
        return exists;
    }

    /**
     * Builds the whole schema in a fixed order: base tables first, then extra columns, then the
     * country tables, then the tracing and wine-profile tables. Every base table uses create if
     * not exists, so a rerun from onUpgrade leaves existing tables and their rows untouched and
     * only fills in what is missing. No foreign keys are declared anywhere, so links such as
     * Bottle.id_profile or Bottle_Profile.id_producer are plain integers the database never
     * checks. SQLiteOpenHelper runs this inside a transaction, so one failing statement rolls back
     * the whole call.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // device table
        db.execSQL("create table if not exists Device("
                + "id_primary integer primary key autoincrement,"
                + "id integer,"
                + "token text "
                + " not null "
                + ");");
        // bottle_profile table
        db.execSQL("create table if not exists Bottle_Profile("
                + "id_primary integer primary key autoincrement,"
                + "id integer,"
                + "id_producer integer not null,"
                + "appellation text not null,"
                + "region text not null,"
                + "cru text not null,"
                + "robe text not null,"
                + "vintage integer not null,"
                + "name text,"
                + "parcel text,"
                + "degree float,"
                + "lot text,"
                + "image_label text,"
                + "image_bottle text,"
                + "auth_type text not null,"
                + "url text,"
                + "pdf text,"
                + "official_docs text,"
                + "food_pairing text,"
                + "more_info text,"
                + "commentable integer,"
                + "traceability integer,"
                + "date_created datetime,"
                + "date_updated datetime"
                + ");");
        // producer table
        db.execSQL("create table if not exists Producer("
                + "id_primary integer primary key autoincrement,"
                + "id integer,"
                + "name text not null,"
                + "image_producer_1 text,"
                + "image_producer_2 text,"
                + "image_producer_3 text,"
                + "address text,"
                + "postcode text,"
                + "city text,"
                + "country text,"
                + "latitude float,"
                + "longitude float,"
                + "presentation text,"
                + "url text,"
                + "phone text,"
                + "phone_code integer,"
                + "email text,"
                + "date_created datetime,"
                + "date_updated datetime"
                + ");");
        // bottle table
        db.execSQL("create table if not exists Bottle("
                + "id_primary integer primary key autoincrement,"
                + "uid text not null,"
                + "volume float not null,"
                + "id_profile integer not null,"
                + "new_labelling integer not null,"
                + "status integer not null,"
                + "date_created datetime,"
                + "date_updated datetime"
                + ");");
        // add additional fields
        if (!columnExists(db, "Bottle", "exit_at"))
            db.execSQL("alter table Bottle add column exit_at datetime;");
        // These ALTER statements also run on a fresh install, because the create statements above
        // lack these columns. Each one needs its guard: adding a column that already exists makes
        // SQLite throw, which would abort and roll back the whole call. They must stay after the
        // create statements, since columnExists returns false for a missing table and the ALTER
        // would then fail. Only image_producer_4 is checked here, so its presence is taken to mean
        // image_producer_5 was added with it.
        if (!columnExists(db, "Producer", "image_producer_4")){
            db.execSQL("alter table Producer add column image_producer_4 text");
            db.execSQL("alter table Producer add column image_producer_5 text");
        }
        // Same grouping as the producer images: carto_1 stands for all five carto columns. A
        // database that already has carto_1 gets none of carto_2 to carto_5 from this block, and
        // one that lacks it gets all five.
        if (!columnExists(db, "Bottle_Profile", "carto_1")){
            db.execSQL("alter table Bottle_Profile add column carto_1 text");
            db.execSQL("alter table Bottle_Profile add column carto_2 text");
            db.execSQL("alter table Bottle_Profile add column carto_3 text");
            db.execSQL("alter table Bottle_Profile add column carto_4 text");
            db.execSQL("alter table Bottle_Profile add column carto_5 text");
        }
        // prepared_at, like exit_at, is added with no default, so Bottle rows that already exist
        // read null for it. From here on, each column has its own check, so any mix can be added.
        // For example, a file that already has website but not history gets only history.
        if (!columnExists(db, "Bottle", "prepared_at"))
            db.execSQL("alter table Bottle add column prepared_at datetime;");
        // website, history, vine and winemaking are text columns with no default. After they are
        // added, existing Bottle_Profile rows read null for each of them until written.
        if (!columnExists(db, "Bottle_Profile", "website"))
            db.execSQL("alter table Bottle_Profile add column website text;");
        if (!columnExists(db, "Bottle_Profile", "history"))
            db.execSQL("alter table Bottle_Profile add column history text;");
        if (!columnExists(db, "Bottle_Profile", "vine"))
            db.execSQL("alter table Bottle_Profile add column vine text;");
        if (!columnExists(db, "Bottle_Profile", "winemaking"))
            db.execSQL("alter table Bottle_Profile add column winemaking text;");
        // Adding a column with a default fills every existing Bottle row with that value, and
        // later inserts that leave out attributes get it too. The default is a JSON array of three
        // entries, naming uid, prepared_at and exit_at at positions 0 to 2, each with empty data.
        // The backslashes escape the double quotes for Java only, so SQLite receives plain double
        // quotes inside a single-quoted literal.
        if (!columnExists(db, "Bottle", "attributes"))
            db.execSQL("alter table Bottle add column attributes text default '[{\"field\":\"uid\",\"position\":0,\"data\":\"\"}, {\"field\":\"prepared_at\",\"position\":1,\"data\":\"\"}, {\"field\":\"exit_at\",\"position\":2,\"data\":\"\"}]';");

        // Creating both country tables only if missing guarantees they exist before the DROP TABLE
        // statements that follow. Those statements have no IF EXISTS, so on a fresh install they
        // would otherwise fail and roll back everything above.
        db.execSQL("create table if not exists country_en("
                + "id integer primary key autoincrement,"
                + "name VARCHAR(75) NOT NULL DEFAULT '',"
                + "iso VARCHAR(2) NOT NULL DEFAULT '',"
                + "iso3 VARCHAR(3) NOT NULL DEFAULT '');");

        // Same layout as the English table, so the same query text works on either by swapping the
        // table name.
        db.execSQL("create table if not exists country_fr("
                + "id integer primary key autoincrement,"
                + "name VARCHAR(75) NOT NULL DEFAULT '',"
                + "iso VARCHAR(2) NOT NULL DEFAULT '',"
                + "iso3 VARCHAR(3) NOT NULL DEFAULT '');");

        // Dropping both tables removes all their rows. The inserts below supply explicit values
        // for the id primary key, so without this a rerun from onUpgrade would hit duplicate ids
        // and fail with a constraint error.
        db.execSQL("DROP TABLE country_en");
        db.execSQL("DROP TABLE country_fr");

        // Recreated empty with the same layout. Although id is autoincrement, every insert below
        // supplies its own id, and SQLite stores those values as given.
        db.execSQL("create table if not exists country_en("
                + "id integer primary key autoincrement,"
                + "name VARCHAR(75) NOT NULL DEFAULT '',"
                + "iso VARCHAR(2) NOT NULL DEFAULT '',"
                + "iso3 VARCHAR(3) NOT NULL DEFAULT '');");

        db.execSQL("create table if not exists country_fr("
                + "id integer primary key autoincrement,"
                + "name VARCHAR(75) NOT NULL DEFAULT '',"
                + "iso VARCHAR(2) NOT NULL DEFAULT '',"
                + "iso3 VARCHAR(3) NOT NULL DEFAULT '');");

        // One multi-row insert fills the English table in a single statement. Each row carries id,
        // iso and iso3 codes beside the name; France, for example, is 250, fr, fra in both tables,
        // which lets a lookup match across languages by code while the name changes. Names
        // containing an apostrophe double it, as in Côte d''Ivoire, because each name sits in a
        // single-quoted SQL literal.
        db.execSQL("INSERT INTO 'country_en' ('id', 'name', 'iso', 'iso3') VALUES" +
                "(4,'Afghanistan','af','afg'), " +
                "(248,'Åland Islands','ax','ala'), " +
                "(8,'Albania','al','alb'), " +
                "(12,'Algeria','dz','dza'), " +
                "(16,'American Samoa','as','asm'), " +
                "(20,'Andorra','ad','and'), " +
                "(24,'Angola','ao','ago'), " +
                "(660,'Anguilla','ai','aia'), " +
                "(10,'Antarctica','aq','ata'), " +
                "(28,'Antigua and Barbuda','ag','atg'), " +
                "(32,'Argentina','ar','arg'), " +
                "(51,'Armenia','am','arm'), " +
                "(533,'Aruba','aw','abw'), " +
                "(36,'Australia','au','aus'), " +
                "(40,'Austria','at','aut'), " +
                "(31,'Azerbaijan','az','aze'), " +
                "(44,'Bahamas','bs','bhs'), " +
                "(48,'Bahrain','bh','bhr'), " +
                "(50,'Bangladesh','bd','bgd'), " +
                "(52,'Barbados','bb','brb'), " +
                "(112,'Belarus','by','blr'), " +
                "(56,'Belgium','be','bel'), " +
                "(84,'Belize','bz','blz'), " +
                "(204,'Benin','bj','ben'), " +
                "(60,'Bermuda','bm','bmu'), " +
                "(64,'Bhutan','bt','btn'), " +
                "(68,'Bolivia','bo','bol'), " +
                "(535,'Bonaire, Sint Eustatius and Saba','bq','bes'), " +
                "(70,'Bosnia and Herzegovina','ba','bih'), " +
                "(72,'Botswana','bw','bwa'), " +
                "(74,'Bouvet Island','bv','bvt'), " +
                "(76,'Brazil','br','bra'), " +
                "(86,'British Indian Ocean Territory','io','iot'), " +
                "(96,'Brunei Darussalam','bn','brn'), " +
                "(100,'Bulgaria','bg','bgr'), " +
                "(854,'Burkina Faso','bf','bfa'), " +
                "(108,'Burundi','bi','bdi'), " +
                "(132,'Cabo Verde','cv','cpv'), " +
                "(116,'Cambodia','kh','khm'), " +
                "(120,'Cameroon','cm','cmr'), " +
                "(124,'Canada','ca','can'), " +
                "(136,'Cayman Islands','ky','cym'), " +
                "(140,'Central African Republic','cf','caf'), " +
                "(148,'Chad','td','tcd'), " +
                "(152,'Chile','cl','chl'), " +
                "(156,'China','cn','chn'), " +
                "(162,'Christmas Island','cx','cxr'), " +
                "(166,'Cocos (Keeling) Islands','cc','cck'), " +
                "(170,'Colombia','co','col'), " +
                "(174,'Comoros','km','com'), " +
                "(178,'Congo','cg','cog'), " +
                "(180,'Congo, Democratic Republic of the','cd','cod'), " +
                "(184,'Cook Islands','ck','cok'), " +
                "(188,'Costa Rica','cr','cri'), " +
                "(384,'Côte d''Ivoire','ci','civ'), " +
                "(191,'Croatia','hr','hrv'), " +
                "(192,'Cuba','cu','cub'), " +
                "(531,'Curaçao','cw','cuw'), " +
                "(196,'Cyprus','cy','cyp'), " +
                "(203,'Czechia','cz','cze'), " +
                "(208,'Denmark','dk','dnk'), " +
                "(262,'Djibouti','dj','dji'), " +
                "(212,'Dominica','dm','dma'), " +
                "(214,'Dominican Republic','do','dom'), " +
                "(218,'Ecuador','ec','ecu'), " +
                "(818,'Egypt','eg','egy'), " +
                "(222,'El Salvador','sv','slv'), " +
                "(226,'Equatorial Guinea','gq','gnq'), " +
                "(232,'Eritrea','er','eri'), " +
                "(233,'Estonia','ee','est'), " +
                "(748,'Eswatini','sz','swz'), " +
                "(231,'Ethiopia','et','eth'), " +
                "(238,'Falkland Islands','fk','flk'), " +
                "(234,'Faroe Islands','fo','fro'), " +
                "(242,'Fiji','fj','fji'), " +
                "(246,'Finland','fi','fin'), " +
                "(250,'France','fr','fra'), " +
                "(254,'French Guiana','gf','guf'), " +
                "(258,'French Polynesia','pf','pyf'), " +
                "(260,'French Southern Territories','tf','atf'), " +
                "(266,'Gabon','ga','gab'), " +
                "(270,'Gambia','gm','gmb'), " +
                "(268,'Georgia','ge','geo'), " +
                "(276,'Germany','de','deu'), " +
                "(288,'Ghana','gh','gha'), " +
                "(292,'Gibraltar','gi','gib'), " +
                "(300,'Greece','gr','grc'), " +
                "(304,'Greenland','gl','grl'), " +
                "(308,'Grenada','gd','grd'), " +
                "(312,'Guadeloupe','gp','glp'), " +
                "(316,'Guam','gu','gum'), " +
                "(320,'Guatemala','gt','gtm'), " +
                "(831,'Guernsey','gg','ggy'), " +
                "(324,'Guinea','gn','gin'), " +
                "(624,'Guinea-Bissau','gw','gnb'), " +
                "(328,'Guyana','gy','guy'), " +
                "(332,'Haiti','ht','hti'), " +
                "(334,'Heard Island and McDonald Islands','hm','hmd'), " +
                "(336,'Holy See','va','vat'), " +
                "(340,'Honduras','hn','hnd'), " +
                "(344,'Hong Kong','hk','hkg'), " +
                "(348,'Hungary','hu','hun'), " +
                "(352,'Iceland','is','isl'), " +
                "(356,'India','in','ind'), " +
                "(360,'Indonesia','id','idn'), " +
                "(364,'Iran','ir','irn'), " +
                "(368,'Iraq','iq','irq'), " +
                "(372,'Ireland','ie','irl'), " +
                "(833,'Isle of Man','im','imn'), " +
                "(376,'Israel','il','isr'), " +
                "(380,'Italy','it','ita'), " +
                "(388,'Jamaica','jm','jam'), " +
                "(392,'Japan','jp','jpn'), " +
                "(832,'Jersey','je','jey'), " +
                "(400,'Jordan','jo','jor'), " +
                "(398,'Kazakhstan','kz','kaz'), " +
                "(404,'Kenya','ke','ken'), " +
                "(296,'Kiribati','ki','kir'), " +
                "(408,'North Korea','kp','prk'), " +
                "(410,'South Korea','kr','kor'), " +
                "(414,'Kuwait','kw','kwt'), " +
                "(417,'Kyrgyzstan','kg','kgz'), " +
                "(418,'Lao People''s Democratic Republic','la','lao'), " +
                "(428,'Latvia','lv','lva'), " +
                "(422,'Lebanon','lb','lbn'), " +
                "(426,'Lesotho','ls','lso'), " +
                "(430,'Liberia','lr','lbr'), " +
                "(434,'Libya','ly','lby'), " +
                "(438,'Liechtenstein','li','lie'), " +
                "(440,'Lithuania','lt','ltu'), " +
                "(442,'Luxembourg','lu','lux'), " +
                "(446,'Macao','mo','mac'), " +
                "(450,'Madagascar','mg','mdg'), " +
                "(454,'Malawi','mw','mwi'), " +
                "(458,'Malaysia','my','mys'), " +
                "(462,'Maldives','mv','mdv'), " +
                "(466,'Mali','ml','mli'), " +
                "(470,'Malta','mt','mlt'), " +
                "(584,'Marshall Islands','mh','mhl'), " +
                "(474,'Martinique','mq','mtq'), " +
                "(478,'Mauritania','mr','mrt'), " +
                "(480,'Mauritius','mu','mus'), " +
                "(175,'Mayotte','yt','myt'), " +
                "(484,'Mexico','mx','mex'), " +
                "(583,'Micronesia','fm','fsm'), " +
                "(498,'Moldova','md','mda'), " +
                "(492,'Monaco','mc','mco'), " +
                "(496,'Mongolia','mn','mng'), " +
                "(499,'Montenegro','me','mne'), " +
                "(500,'Montserrat','ms','msr'), " +
                "(504,'Morocco','ma','mar'), " +
                "(508,'Mozambique','mz','moz'), " +
                "(104,'Myanmar','mm','mmr'), " +
                "(516,'Namibia','na','nam'), " +
                "(520,'Nauru','nr','nru'), " +
                "(524,'Nepal','np','npl'), " +
                "(528,'Netherlands','nl','nld'), " +
                "(540,'New Caledonia','nc','ncl'), " +
                "(554,'New Zealand','nz','nzl'), " +
                "(558,'Nicaragua','ni','nic'), " +
                "(562,'Niger','ne','ner'), " +
                "(566,'Nigeria','ng','nga'), " +
                "(570,'Niue','nu','niu'), " +
                "(574,'Norfolk Island','nf','nfk'), " +
                "(807,'North Macedonia','mk','mkd'), " +
                "(580,'Northern Mariana Islands','mp','mnp'), " +
                "(578,'Norway','no','nor'), " +
                "(512,'Oman','om','omn'), " +
                "(586,'Pakistan','pk','pak'), " +
                "(585,'Palau','pw','plw'), " +
                "(275,'Palestine','ps','pse'), " +
                "(591,'Panama','pa','pan'), " +
                "(598,'Papua New Guinea','pg','png'), " +
                "(600,'Paraguay','py','pry'), " +
                "(604,'Peru','pe','per'), " +
                "(608,'Philippines','ph','phl'), " +
                "(612,'Pitcairn','pn','pcn'), " +
                "(616,'Poland','pl','pol'), " +
                "(620,'Portugal','pt','prt'), " +
                "(630,'Puerto Rico','pr','pri'), " +
                "(634,'Qatar','qa','qat'), " +
                "(638,'Réunion','re','reu'), " +
                "(642,'Romania','ro','rou'), " +
                "(643,'Russian Federation','ru','rus'), " +
                "(646,'Rwanda','rw','rwa'), " +
                "(652,'Saint Barthélemy','bl','blm'), " +
                "(654,'Saint Helena','sh','shn'), " +
                "(659,'Saint Kitts and Nevis','kn','kna'), " +
                "(662,'Saint Lucia','lc','lca'), " +
                "(663,'Saint Martin (French part)','mf','maf'), " +
                "(666,'Saint Pierre and Miquelon','pm','spm'), " +
                "(670,'Saint Vincent and the Grenadines','vc','vct'), " +
                "(882,'Samoa','ws','wsm'), " +
                "(674,'San Marino','sm','smr'), " +
                "(678,'Sao Tome and Principe','st','stp'), " +
                "(682,'Saudi Arabia','sa','sau'), " +
                "(686,'Senegal','sn','sen'), " +
                "(688,'Serbia','rs','srb'), " +
                "(690,'Seychelles','sc','syc'), " +
                "(694,'Sierra Leone','sl','sle'), " +
                "(702,'Singapore','sg','sgp'), " +
                "(534,'Sint Maarten (Dutch part)','sx','sxm'), " +
                "(703,'Slovakia','sk','svk'), " +
                "(705,'Slovenia','si','svn'), " +
                "(90,'Solomon Islands','sb','slb'), " +
                "(706,'Somalia','so','som'), " +
                "(710,'South Africa','za','zaf'), " +
                "(239,'South Georgia and the South Sandwich Islands','gs','sgs'), " +
                "(728,'South Sudan','ss','ssd'), " +
                "(724,'Spain','es','esp'), " +
                "(144,'Sri Lanka','lk','lka'), " +
                "(729,'Sudan','sd','sdn'), " +
                "(740,'Suriname','sr','sur'), " +
                "(744,'Svalbard and Jan Mayen','sj','sjm'), " +
                "(752,'Sweden','se','swe'), " +
                "(756,'Switzerland','ch','che'), " +
                "(760,'Syrian Arab Republic','sy','syr'), " +
                "(158,'Taiwan','tw','twn'), " +
                "(762,'Tajikistan','tj','tjk'), " +
                "(834,'Tanzania','tz','tza'), " +
                "(764,'Thailand','th','tha'), " +
                "(626,'Timor-Leste','tl','tls'), " +
                "(768,'Togo','tg','tgo'), " +
                "(772,'Tokelau','tk','tkl'), " +
                "(776,'Tonga','to','ton'), " +
                "(780,'Trinidad and Tobago','tt','tto'), " +
                "(788,'Tunisia','tn','tun'), " +
                "(792,'Turkey','tr','tur'), " +
                "(795,'Turkmenistan','tm','tkm'), " +
                "(796,'Turks and Caicos Islands','tc','tca'), " +
                "(798,'Tuvalu','tv','tuv'), " +
                "(800,'Uganda','ug','uga'), " +
                "(804,'Ukraine','ua','ukr'), " +
                "(784,'United Arab Emirates','ae','are'), " +
                "(826,'United Kingdom of Great Britain and Northern Ireland','gb','gbr'), " +
                "(840,'United States of America','us','usa'), " +
                "(581,'United States Minor Outlying Islands','um','umi'), " +
                "(858,'Uruguay','uy','ury'), " +
                "(860,'Uzbekistan','uz','uzb'), " +
                "(548,'Vanuatu','vu','vut'), " +
                "(862,'Venezuela','ve','ven'), " +
                "(704,'Viet Nam','vn','vnm'), " +
                "(92,'Virgin Islands (British)','vg','vgb'), " +
                "(850,'Virgin Islands (U.S.)','vi','vir'), " +
                "(876,'Wallis and Futuna','wf','wlf'), " +
                "(732,'Western Sahara','eh','esh'), " +
                "(887,'Yemen','ye','yem'), " +
                "(894,'Zambia','zm','zmb'), " +
                "(716,'Zimbabwe','zw','zwe')");

        // French counterpart, listed in French alphabetical order; insertion order has no effect
        // on the stored ids. Names are not unique here: two rows are named Saint-Martin, one with
        // iso mf and id 663 and one with iso sx and id 534. A lookup that must identify a single
        // country should therefore use iso, iso3 or id rather than name.
        db.execSQL("INSERT INTO 'country_fr' ('id', 'name', 'iso', 'iso3') VALUES " +
                "(4,'Afghanistan','af','afg'), " +
                "(710,'Afrique du Sud','za','zaf'), " +
                "(248,'Îles Åland','ax','ala'), " +
                "(8,'Albanie','al','alb'), " +
                "(12,'Algérie','dz','dza'), " +
                "(276,'Allemagne','de','deu'), " +
                "(20,'Andorre','ad','and'), " +
                "(24,'Angola','ao','ago'), " +
                "(660,'Anguilla','ai','aia'), " +
                "(10,'Antarctique','aq','ata'), " +
                "(28,'Antigua-et-Barbuda','ag','atg'), " +
                "(682,'Arabie saoudite','sa','sau'), " +
                "(32,'Argentine','ar','arg'), " +
                "(51,'Arménie','am','arm'), " +
                "(533,'Aruba','aw','abw'), " +
                "(36,'Australie','au','aus'), " +
                "(40,'Autriche','at','aut'), " +
                "(31,'Azerbaïdjan','az','aze'), " +
                "(44,'Bahamas','bs','bhs'), " +
                "(48,'Bahreïn','bh','bhr'), " +
                "(50,'Bangladesh','bd','bgd'), " +
                "(52,'Barbade','bb','brb'), " +
                "(112,'Biélorussie','by','blr'), " +
                "(56,'Belgique','be','bel'), " +
                "(84,'Belize','bz','blz'), " +
                "(204,'Bénin','bj','ben'), " +
                "(60,'Bermudes','bm','bmu'), " +
                "(64,'Bhoutan','bt','btn'), " +
                "(68,'Bolivie','bo','bol'), " +
                "(535,'Pays-Bas caribéens','bq','bes'), " +
                "(70,'Bosnie-Herzégovine','ba','bih'), " +
                "(72,'Botswana','bw','bwa'), " +
                "(74,'Île Bouvet','bv','bvt'), " +
                "(76,'Brésil','br','bra'), " +
                "(96,'Brunei','bn','brn'), " +
                "(100,'Bulgarie','bg','bgr'), " +
                "(854,'Burkina Faso','bf','bfa'), " +
                "(108,'Burundi','bi','bdi'), " +
                "(136,'Îles Caïmans','ky','cym'), " +
                "(116,'Cambodge','kh','khm'), " +
                "(120,'Cameroun','cm','cmr'), " +
                "(124,'Canada','ca','can'), " +
                "(132,'Cap-Vert','cv','cpv'), " +
                "(140,'République centrafricaine','cf','caf'), " +
                "(152,'Chili','cl','chl'), " +
                "(156,'Chine','cn','chn'), " +
                "(162,'Île Christmas','cx','cxr'), " +
                "(196,'Chypre','cy','cyp'), " +
                "(166,'Îles Cocos','cc','cck'), " +
                "(170,'Colombie','co','col'), " +
                "(174,'Comores','km','com'), " +
                "(178,'République du Congo','cg','cog'), " +
                "(180,'République démocratique du Congo','cd','cod'), " +
                "(184,'Îles Cook','ck','cok'), " +
                "(410,'Corée du Sud','kr','kor'), " +
                "(408,'Corée du Nord','kp','prk'), " +
                "(188,'Costa Rica','cr','cri'), " +
                "(384,'Côte d''Ivoire','ci','civ'), " +
                "(191,'Croatie','hr','hrv'), " +
                "(192,'Cuba','cu','cub'), " +
                "(531,'Curaçao','cw','cuw'), " +
                "(208,'Danemark','dk','dnk'), " +
                "(262,'Djibouti','dj','dji'), " +
                "(214,'République dominicaine','do','dom'), " +
                "(212,'Dominique','dm','dma'), " +
                "(818,'Égypte','eg','egy'), " +
                "(222,'Salvador','sv','slv'), " +
                "(784,'Émirats arabes unis','ae','are'), " +
                "(218,'Équateur','ec','ecu'), " +
                "(232,'Érythrée','er','eri'), " +
                "(724,'Espagne','es','esp'), " +
                "(233,'Estonie','ee','est'), " +
                "(840,'États-Unis','us','usa'), " +
                "(231,'Éthiopie','et','eth'), " +
                "(238,'Malouines','fk','flk'), " +
                "(234,'Îles Féroé','fo','fro'), " +
                "(242,'Fidji','fj','fji'), " +
                "(246,'Finlande','fi','fin'), " +
                "(250,'France','fr','fra'), " +
                "(266,'Gabon','ga','gab'), " +
                "(270,'Gambie','gm','gmb'), " +
                "(268,'Géorgie','ge','geo'), " +
                "(239,'Géorgie du Sud-et-les îles Sandwich du Sud','gs','sgs'), " +
                "(288,'Ghana','gh','gha'), " +
                "(292,'Gibraltar','gi','gib'), " +
                "(300,'Grèce','gr','grc'), " +
                "(308,'Grenade','gd','grd'), " +
                "(304,'Groenland','gl','grl'), " +
                "(312,'Guadeloupe','gp','glp'), " +
                "(316,'Guam','gu','gum'), " +
                "(320,'Guatemala','gt','gtm'), " +
                "(831,'Guernesey','gg','ggy'), " +
                "(324,'Guinée','gn','gin'), " +
                "(624,'Guinée-Bissau','gw','gnb'), " +
                "(226,'Guinée équatoriale','gq','gnq'), " +
                "(328,'Guyana','gy','guy'), " +
                "(254,'Guyane','gf','guf'), " +
                "(332,'Haïti','ht','hti'), " +
                "(334,'Îles Heard-et-MacDonald','hm','hmd'), " +
                "(340,'Honduras','hn','hnd'), " +
                "(344,'Hong Kong','hk','hkg'), " +
                "(348,'Hongrie','hu','hun'), " +
                "(833,'Île de Man','im','imn'), " +
                "(581,'Îles mineures éloignées des États-Unis','um','umi'), " +
                "(92,'Îles Vierges britanniques','vg','vgb'), " +
                "(850,'Îles Vierges des États-Unis','vi','vir'), " +
                "(356,'Inde','in','ind'), " +
                "(360,'Indonésie','id','idn'), " +
                "(364,'Iran','ir','irn'), " +
                "(368,'Irak','iq','irq'), " +
                "(372,'Irlande','ie','irl'), " +
                "(352,'Islande','is','isl'), " +
                "(376,'Israël','il','isr'), " +
                "(380,'Italie','it','ita'), " +
                "(388,'Jamaïque','jm','jam'), " +
                "(392,'Japon','jp','jpn'), " +
                "(832,'Jersey','je','jey'), " +
                "(400,'Jordanie','jo','jor'), " +
                "(398,'Kazakhstan','kz','kaz'), " +
                "(404,'Kenya','ke','ken'), " +
                "(417,'Kirghizistan','kg','kgz'), " +
                "(296,'Kiribati','ki','kir'), " +
                "(414,'Koweït','kw','kwt'), " +
                "(418,'Laos','la','lao'), " +
                "(426,'Lesotho','ls','lso'), " +
                "(428,'Lettonie','lv','lva'), " +
                "(422,'Liban','lb','lbn'), " +
                "(430,'Liberia','lr','lbr'), " +
                "(434,'Libye','ly','lby'), " +
                "(438,'Liechtenstein','li','lie'), " +
                "(440,'Lituanie','lt','ltu'), " +
                "(442,'Luxembourg','lu','lux'), " +
                "(446,'Macao','mo','mac'), " +
                "(807,'Macédoine du Nord','mk','mkd'), " +
                "(450,'Madagascar','mg','mdg'), " +
                "(458,'Malaisie','my','mys'), " +
                "(454,'Malawi','mw','mwi'), " +
                "(462,'Maldives','mv','mdv'), " +
                "(466,'Mali','ml','mli'), " +
                "(470,'Malte','mt','mlt'), " +
                "(580,'Îles Mariannes du Nord','mp','mnp'), " +
                "(504,'Maroc','ma','mar'), " +
                "(584,'Îles Marshall','mh','mhl'), " +
                "(474,'Martinique','mq','mtq'), " +
                "(480,'Maurice','mu','mus'), " +
                "(478,'Mauritanie','mr','mrt'), " +
                "(175,'Mayotte','yt','myt'), " +
                "(484,'Mexique','mx','mex'), " +
                "(583,'États fédérés de Micronésie','fm','fsm'), " +
                "(498,'Moldavie','md','mda'), " +
                "(492,'Monaco','mc','mco'), " +
                "(496,'Mongolie','mn','mng'), " +
                "(499,'Monténégro','me','mne'), " +
                "(500,'Montserrat','ms','msr'), " +
                "(508,'Mozambique','mz','moz'), " +
                "(104,'Birmanie','mm','mmr'), " +
                "(516,'Namibie','na','nam'), " +
                "(520,'Nauru','nr','nru'), " +
                "(524,'Népal','np','npl'), " +
                "(558,'Nicaragua','ni','nic'), " +
                "(562,'Niger','ne','ner'), " +
                "(566,'Nigeria','ng','nga'), " +
                "(570,'Niue','nu','niu'), " +
                "(574,'Île Norfolk','nf','nfk'), " +
                "(578,'Norvège','no','nor'), " +
                "(540,'Nouvelle-Calédonie','nc','ncl'), " +
                "(554,'Nouvelle-Zélande','nz','nzl'), " +
                "(86,'Territoire britannique de l''océan Indien','io','iot'), " +
                "(512,'Oman','om','omn'), " +
                "(800,'Ouganda','ug','uga'), " +
                "(860,'Ouzbékistan','uz','uzb'), " +
                "(586,'Pakistan','pk','pak'), " +
                "(585,'Palaos','pw','plw'), " +
                "(275,'Palestine','ps','pse'), " +
                "(591,'Panama','pa','pan'), " +
                "(598,'Papouasie-Nouvelle-Guinée','pg','png'), " +
                "(600,'Paraguay','py','pry'), " +
                "(528,'Pays-Bas','nl','nld'), " +
                "(604,'Pérou','pe','per'), " +
                "(608,'Philippines','ph','phl'), " +
                "(612,'Îles Pitcairn','pn','pcn'), " +
                "(616,'Pologne','pl','pol'), " +
                "(258,'Polynésie française','pf','pyf'), " +
                "(630,'Porto Rico','pr','pri'), " +
                "(620,'Portugal','pt','prt'), " +
                "(634,'Qatar','qa','qat'), " +
                "(638,'La Réunion','re','reu'), " +
                "(642,'Roumanie','ro','rou'), " +
                "(826,'Royaume-Uni','gb','gbr'), " +
                "(643,'Russie','ru','rus'), " +
                "(646,'Rwanda','rw','rwa'), " +
                "(732,'République arabe sahraouie démocratique','eh','esh'), " +
                "(652,'Saint-Barthélemy','bl','blm'), " +
                "(659,'Saint-Christophe-et-Niévès','kn','kna'), " +
                "(674,'Saint-Marin','sm','smr'), " +
                "(663,'Saint-Martin','mf','maf'), " +
                "(534,'Saint-Martin','sx','sxm'), " +
                "(666,'Saint-Pierre-et-Miquelon','pm','spm'), " +
                "(336,'Saint-Siège (État de la Cité du Vatican)','va','vat'), " +
                "(670,'Saint-Vincent-et-les-Grenadines','vc','vct'), " +
                "(654,'Sainte-Hélène','sh','shn'), " +
                "(662,'Sainte-Lucie','lc','lca'), " +
                "(90,'Salomon','sb','slb'), " +
                "(882,'Samoa','ws','wsm'), " +
                "(16,'Samoa américaines','as','asm'), " +
                "(678,'Sao Tomé-et-Principe','st','stp'), " +
                "(686,'Sénégal','sn','sen'), " +
                "(688,'Serbie','rs','srb'), " +
                "(690,'Seychelles','sc','syc'), " +
                "(694,'Sierra Leone','sl','sle'), " +
                "(702,'Singapour','sg','sgp'), " +
                "(703,'Slovaquie','sk','svk'), " +
                "(705,'Slovénie','si','svn'), " +
                "(706,'Somalie','so','som'), " +
                "(729,'Soudan','sd','sdn'), " +
                "(728,'Soudan du Sud','ss','ssd'), " +
                "(144,'Sri Lanka','lk','lka'), " +
                "(752,'Suède','se','swe'), " +
                "(756,'Suisse','ch','che'), " +
                "(740,'Suriname','sr','sur'), " +
                "(744,'Svalbard et ile Jan Mayen','sj','sjm'), " +
                "(748,'Eswatini','sz','swz'), " +
                "(760,'Syrie','sy','syr'), " +
                "(762,'Tadjikistan','tj','tjk'), " +
                "(158,'Taïwan','tw','twn'), " +
                "(834,'Tanzanie','tz','tza'), " +
                "(148,'Tchad','td','tcd'), " +
                "(203,'Tchéquie','cz','cze'), " +
                "(260,'Terres australes et antarctiques françaises','tf','atf'), " +
                "(764,'Thaïlande','th','tha'), " +
                "(626,'Timor oriental','tl','tls'), " +
                "(768,'Togo','tg','tgo'), " +
                "(772,'Tokelau','tk','tkl'), " +
                "(776,'Tonga','to','ton'), " +
                "(780,'Trinité-et-Tobago','tt','tto'), " +
                "(788,'Tunisie','tn','tun'), " +
                "(795,'Turkménistan','tm','tkm'), " +
                "(796,'Îles Turques-et-Caïques','tc','tca'), " +
                "(792,'Turquie','tr','tur'), " +
                "(798,'Tuvalu','tv','tuv'), " +
                "(804,'Ukraine','ua','ukr'), " +
                "(858,'Uruguay','uy','ury'), " +
                "(548,'Vanuatu','vu','vut'), " +
                "(862,'Venezuela','ve','ven'), " +
                "(704,'Viêt Nam','vn','vnm'), " +
                "(876,'Wallis-et-Futuna','wf','wlf'), " +
                "(887,'Yémen','ye','yem'), " +
                "(894,'Zambie','zm','zmb'), " +
                "(716,'Zimbabwe','zw','zwe')");

        // Every column except date_created is not null, so an insert must supply uid, id,
        // latitude, longitude, city, country and tag, or it fails with a constraint error. Nothing
        // here makes uid or id unique, so several rows may share one uid. Any query against this
        // table must use the table name exactly as written here.
        db.execSQL("create table if not exists Traceabiility("
                + "id_primary integer primary key autoincrement,"
                + "uid text not null,"
                + "id integer not null,"
                + "latitude float not null,"
                + "longitude float not null,"
                + "city text not null,"
                + "country text not null,"
                + "tag text not null,"
                + "date_created datetime"
                + ");");

        // Unlike the other tables, id itself is the autoincrement key here, and id_profile is a
        // separate nullable integer. property, name, appellation, cru, parcel, color and
        // profileName are all required, while vintage and degree may be null.
        db.execSQL("create table if not exists WineProfile("
                + "id integer primary key autoincrement,"
                + "id_profile integer,"
                + "property text not null,"
                + "name text not null,"
                + "appellation text not null,"
                + "vintage integer,"
                + "cru text not null,"
                + "parcel text not null,"
                + "degree float,"
                + "color text not null,"
                + "profileName text not null);");
    }
    /**
     * Handles any move to a higher version by rerunning onCreate instead of applying separate
     * steps per version, so every version jump takes the same path. Missing tables and columns are
     * added, the two country tables are rebuilt, and rows in the other tables stay in place. The
     * two version numbers are used only in the log message.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Logged at warning level, with the class name as the tag, before any schema statement
        // runs.
        Log.w(WineDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        // Passes on the same database handle, already inside the helper's upgrade transaction. A
        // failure in any statement of onCreate therefore undoes the whole upgrade, and the stored
        // version stays at oldVersion, so the next open tries again.
        onCreate(database);
    }
}
