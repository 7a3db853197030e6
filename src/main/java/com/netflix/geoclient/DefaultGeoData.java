/*
 * Supplies fallback geolocation results keyed by country. A fixed table of rows is loaded once
 * into a static map when the class initializes; each row holds a two-letter country code, a dotted
 * address string and a tab-separated key=value payload. Each code is resolved through
 * NFCountry.findInstance, and a row whose resolution throws is logged and left out of the map.
 * Callers get the single instance through getInstance and call getDefaultData, which looks the
 * country up and hands the row's address and payload to GeoDataImpl.buildFromRawResponse. A
 * country with no row gets a generic payload formatted with its id, and any failure while building
 * yields null instead of an exception.
 */
package com.netflix.geoclient;

import com.netflix.logging.ILog;
import com.netflix.logging.LogManager;
import com.netflix.type.ISOCountry;
import com.netflix.type.NFCountry;

import java.util.HashMap;
import java.util.Map;

/**
 * The class keeps no per-instance state: the table, the map and the instance are all static. The
 * private constructor and the static block mean s_instance is the only instance this code creates.
 * Everything it returns is fixed at class initialization, so changing a default means editing
 * DEFAULT_GEO_DATA.
 */
public class DefaultGeoData {
	/**
	 * Declared before the static block, so it is already set when that block runs; static
	 * initializers run in textual order, and moving this below the block would leave it null
	 * there. Both the load loop and getDefaultData log failures through it and carry on, so
	 * failures show up only in the log and never reach callers as exceptions.
	 */
	private static final ILog LOGGER = LogManager.getLogger(DefaultGeoData.class);
	
	/**
	 * Each row needs exactly three strings. Index 0 is the code passed to NFCountry.findInstance;
	 * index 1 is the address and index 2 the raw payload, both passed unchanged to
	 * GeoDataImpl.buildFromRawResponse. The payload is key=value pairs separated by tab
	 * characters. Rows don't all carry the same keys, so what happens when a key is missing is up
	 * to GeoDataImpl. Row order has no effect on lookups, because the rows go into a HashMap. It
	 * matters only when two rows resolve to equal keys, where the later row replaces the earlier.
	 */
	private static final String[][] DEFAULT_GEO_DATA = { 
		{ "AD", "82.206.251.1", "georegion=8\tcountry_code=AD\tcity=ANDORRALAVELLA\tlat=42.50\tlong=1.50\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=22351\tlocation_id=0" },
		{ "AE", "2.48.0.1", "georegion=227\tcountry_code=AE\tcity=DUBAI\tlat=25.25\tlong=55.28\ttimezone=GMT+4\tcontinent=AS\tthroughput=low\tbw=1\tasnum=5384\tlocation_id=0" },
		{ "AF", "27.116.56.1", "georegion=4\tcountry_code=AF\tcity=KABUL\tlat=34.52\tlong=69.18\ttimezone=GMT+4.50\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=55330\tlocation_id=0" },
		{ "AG", "62.93.25.129", "georegion=12\tcountry_code=AG\tcity=SAINTJOHNS\tlat=17.12\tlong=-61.85\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=25489\tlocation_id=0" },
		{ "AI", "204.14.248.1", "georegion=10\tcountry_code=AI\tcity=GEORGEHILL\tlat=18.20\tlong=-63.07\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=2740\tlocation_id=0" },
		{ "AL", "46.99.0.1", "georegion=5\tcountry_code=AL\tcity=TIRANA\tlat=41.33\tlong=19.82\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tasnum=21246\tlocation_id=0" },
		{ "AM", "46.70.0.1", "georegion=14\tcountry_code=AM\tcity=EREVAN\tlat=40.18\tlong=44.50\ttimezone=GMT+4\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=12297\tlocation_id=0" },
		{ "AN", "190.2.160.0", "georegion=156\tcountry_code=CW\tcity=WILLEMSTAD\tlat=12.10\tlong=-68.92\ttimezone=EST+1\tcontinent=NA\tthroughput=low\tbw=1\tasnum=23541\tnetwork_type=mobile\tlocation_id=0" },
		{ "AO", "62.56.150.177", "georegion=9\tcountry_code=AO\tcity=ANGOLA\tlat=-14.13\tlong=14.50\ttimezone=GMT+1\tcontinent=AF\tthroughput=low\tbw=1\tasnum=12491\tlocation_id=0" },
		{ "AQ", "84.22.96.1", "georegion=11\tcountry_code=AQ\tcity=MCMURDO\tlat=-77.80\tlong=166.70\ttimezone=GMT+12\tcontinent=OT\tthroughput=vhigh\tbw=2000\tasnum=34109\tlocation_id=0" },
		{ "AR", "24.232.0.1", "georegion=13\tcountry_code=AR\tcity=BUENOSAIRES\tlat=-34.59\tlong=-58.67\ttimezone=GMT-3\tcontinent=SA\tthroughput=vhigh\tbw=5000\tnetwork=fibertel\tasnum=10318\tlocation_id=0" },
		{ "AS", "202.70.112.1", "georegion=7\tcountry_code=AS\tcity=PAGOPAGO\tlat=-14.2702\tlong=-170.7003\ttimezone=GMT-11\tcontinent=OC\tthroughput=vhigh\tbw=1000\tasnum=23657\tlocation_id=0" },
		{ "AT", "46.20.16.1", "georegion=17\tcountry_code=AT\tcity=VIENNA\tlat=48.20\tlong=16.37\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tasnum=39560\tlocation_id=0" },
		{ "AU", "1.0.0.1", "georegion=16\tcountry_code=AU\tregion_code=NSW\tcity=SYDNEY\tlat=-33.88\tlong=151.22\ttimezone=GMT+10\tcontinent=OC\tthroughput=vhigh\tbw=2000\tlocation_id=0" },
		{ "AW", "66.247.200.1", "georegion=15\tcountry_code=AW\tcity=ORANJESTAD\tlat=12.52\tlong=-70.03\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tnetwork=sprint\tasnum=11816\tnetwork_type=dsl\tlocation_id=0" },
		{ "AZ", "46.32.160.1", "georegion=18\tcountry_code=AZ\tcity=BAKI\tlat=40.37\tlong=49.88\ttimezone=GMT+4\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=197223\tlocation_id=0" },
		{ "BA", "62.68.96.1", "georegion=30\tcountry_code=BA\tcity=SRPSKA\tlat=44.81\tlong=18.30\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=25144\tlocation_id=0" },
		{ "BB", "64.119.192.1", "georegion=22\tcountry_code=BB\tcity=BRIDGETOWN\tlat=13.10\tlong=-59.62\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=1000\tasnum=40398\tlocation_id=0" },
		{ "BD", "27.0.9.1", "georegion=21\tcountry_code=BD\tcity=DHAKA\tlat=23.72\tlong=90.41\ttimezone=GMT+6\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=10102\tlocation_id=0" },
		{ "BE", "32.58.34.193", "georegion=24\tcountry_code=BE\tcity=BRUSSELS\tlat=50.83\tlong=4.33\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tnetwork=att\tasnum=2686\tlocation_id=0" },
		{ "BF", "77.70.129.129", "georegion=37\tcountry_code=BF\tcity=OUAGADOUGOU\tlat=12.37\tlong=-1.52\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=8841\tlocation_id=0" },
		{ "BG", "46.40.64.1", "georegion=36\tcountry_code=BG\tcity=SOFIA\tlat=42.68\tlong=23.32\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=43205\tlocation_id=0" },
		{ "BH", "46.42.64.1", "georegion=20\tcountry_code=BH\tcity=ALMANAMAH\tlat=26.24\tlong=50.58\ttimezone=GMT+3\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=51375\tlocation_id=0" },
		{ "BI", "77.70.153.65", "georegion=38\tcountry_code=BI\tcity=BUJUMBURA\tlat=-3.38\tlong=29.36\ttimezone=GMT+2\tcontinent=AF\tthroughput=low\tbw=1\tasnum=5377\tlocation_id=0" },
		{ "BJ", "77.70.130.225", "georegion=26\tcountry_code=BJ\tcity=COTONOU\tlat=6.35\tlong=2.43\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=8841\tlocation_id=0" },
		{ "BM", "4.43.114.9", "georegion=27\tcountry_code=BM\tcity=HAMILTON\tlat=32.29\tlong=-64.78\ttimezone=EST+1\tcontinent=NA\tthroughput=low\tbw=1\tasnum=3356\tlocation_id=0" },
		{ "BN", "61.6.192.1", "georegion=35\tcountry_code=BN\tcity=BANDARSERIBEGAWAN\tlat=4.88\tlong=114.93\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=10094\tnetwork_type=dsl\tlocation_id=0" },
		{ "BO", "12.144.80.1", "georegion=29\tcountry_code=BO\tcity=LAPAZ\tlat=-16.50\tlong=-68.15\ttimezone=EST+1\tcontinent=SA\tthroughput=high\tbw=57\tnetwork=att\tasnum=26210\tlocation_id=0" },
		{ "BQ", "200.6.151.255", "georegion=156\tcountry_code=BQ\tcity=KRALENDIJK\tlat=12.15\tlong=-68.27\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tlocation_id=0" },
		{ "BR", "64.117.208.33", "georegion=33\tcountry_code=BR\tregion_code=SP\tcity=SAOPAULO\tlat=-23.53\tlong=-46.62\ttimezone=GMT-3\tcontinent=SA\tthroughput=vhigh\tbw=257\tnetwork=uunet\tasnum=14551\tlocation_id=0" },
		{ "BS", "24.51.64.1", "georegion=19\tcountry_code=BS\tcity=NASSAU\tlat=25.08\tlong=-77.35\ttimezone=EST\tcontinent=NA\tthroughput=vhigh\tbw=2000\tnetwork=videotron\tasnum=15146\tlocation_id=0" },
		{ "BT", "118.103.136.1", "georegion=28\tcountry_code=BT\tcity=THIMPHU\tlat=27.48\tlong=89.60\ttimezone=GMT+6\tcontinent=AS\tthroughput=low\tbw=1\tasnum=38740\tlocation_id=0" },
		{ "BW", "78.138.5.105", "georegion=31\tcountry_code=BW\tcity=GABORONE\tlat=-24.67\tlong=25.92\ttimezone=GMT+2\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=8513\tlocation_id=0" },
		{ "BY", "46.28.96.1", "georegion=23\tcountry_code=BY\tcity=BREST\tlat=52.10\tlong=23.70\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=12406\tlocation_id=0" },
		{ "BZ", "62.93.3.1", "georegion=25\tcountry_code=BZ\tcity=BELIZECITY\tlat=17.48\tlong=-88.18\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=25489\tlocation_id=0" },
		{ "CA", "8.7.65.1", "georegion=295\tcountry_code=CA\tregion_code=ON\tcity=MISSISSAUGA\tlat=43.15\tlong=-79.50\ttimezone=EST\tzip=L4T+L4V+L4W+L4X+L4Y+L4Z+L5A+L5B+L5C+L5E+L5G+L5H+L5J+L5K+L5L+L5M+L5N+L5P+L5R+L5S+L5T+L5V+L5W\tcontinent=NA\tthroughput=low\tbw=1\tasnum=3356\tlocation_id=0" },
		{ "CD", "62.56.137.1", "georegion=53\tcountry_code=CD\tcity=KINSHASA\tlat=-4.33\tlong=15.31\ttimezone=GMT+1\tcontinent=AF\tthroughput=high\tbw=57\tasnum=12491\tlocation_id=0" },
		{ "CF", "193.219.209.65", "georegion=44\tcountry_code=CF\tcity=BANGUI\tlat=4.37\tlong=18.58\ttimezone=GMT+1\tcontinent=AF\tthroughput=high\tbw=57\tasnum=5377\tlocation_id=0" },
		{ "CG", "62.56.164.1", "georegion=52\tcountry_code=CG\tcity=BRAZZAVILLE\tlat=-4.26\tlong=15.28\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=12491\tlocation_id=0" },
		{ "CH", "15.195.224.1", "georegion=209\tcountry_code=CH\tcity=ZURICH\tlat=47.37\tlong=8.55\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tasnum=71\tlocation_id=0" },
		{ "CI", "62.12.34.81", "georegion=56\tcountry_code=CI\tcity=ABIDJAN\tlat=5.32\tlong=-4.03\ttimezone=GMT\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "CK", "202.65.32.1", "georegion=54\tcountry_code=CK\tcity=AVARUA\tlat=-21.20\tlong=-159.77\ttimezone=PST-2\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=10131\tlocation_id=0" },
		{ "CL", "64.76.96.1", "georegion=46\tcountry_code=CL\tcity=SANTIAGO\tlat=-33.45\tlong=-70.67\ttimezone=EST+1\tcontinent=SA\tthroughput=vhigh\tbw=1000\tasnum=3549\tlocation_id=0" },
		{ "CM", "66.178.81.185", "georegion=40\tcountry_code=CM\tcity=YAOUNDE\tlat=3.87\tlong=11.52\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=16422\tlocation_id=0" },
		{ "CN", "1.12.0.1", "georegion=47\tcountry_code=CN\tregion_code=BJ\tcity=BEIJING\tlat=39.90\tlong=116.41\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=18245\tlocation_id=0" },
		{ "CO", "63.151.149.97", "georegion=50\tcountry_code=CO\tcity=MEDELLIN\tlat=6.25\tlong=-75.58\ttimezone=EST\tcontinent=SA\tthroughput=vhigh\tbw=1000\tnetwork=qwest\tasnum=209\tlocation_id=0" },
		{ "CR", "64.86.216.1", "georegion=55\tcountry_code=CR\tcity=SANJOSE\tlat=9.93\tlong=-84.08\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=6453\tlocation_id=0" },
		{ "CU", "169.158.0.1", "georegion=58\tcountry_code=CU\tcity=HAVANA\tlat=23.13\tlong=-82.36\ttimezone=EST\tcontinent=NA\tthroughput=low\tbw=1\tasnum=10569\tlocation_id=0" },
		{ "CW", "190.2.128.0", "georegion=156\tcountry_code=CW\tcity=WILLEMSTAD\tlat=12.10\tlong=-68.92\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=23541\tnetwork_type=mobile\tlocation_id=0" },
		{ "CV", "195.8.2.1", "georegion=42\tcountry_code=CV\tcity=PRAIA\tlat=14.92\tlong=-23.52\ttimezone=GMT-1\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=8657\tlocation_id=0" },
		{ "CY", "46.28.176.1", "georegion=59\tcountry_code=CY\tcity=NICOSIA\tlat=35.17\tlong=33.37\ttimezone=GMT+2\tcontinent=EU\tthroughput=low\tbw=1\tasnum=24672\tlocation_id=0" },
		{ "CZ", "46.28.104.1", "georegion=60\tcountry_code=CZ\tcity=HLUBOKANADVLTAVOU\tlat=49.05\tlong=14.43\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=197019\tlocation_id=0" },
		{ "DE", "15.195.176.1", "georegion=85\tcountry_code=DE\tregion_code=BW\tcity=BOEBLINGEN\tlat=48.68\tlong=9.02\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=7430\tlocation_id=0" },
		{ "DJ", "91.151.146.65", "georegion=62\tcountry_code=DJ\tcity=DJIBOUTI\tlat=11.60\tlong=43.15\ttimezone=GMT+3\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=39151\tlocation_id=0" },
		{ "DK", "2.104.0.1", "georegion=61\tcountry_code=DK\tcity=COPENHAGEN\tlat=55.67\tlong=12.58\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=3292\tlocation_id=0" },
		{ "DM", "24.244.171.1", "georegion=63\tcountry_code=DM\tcity=ROSEAU\tlat=15.30\tlong=-61.40\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=15146\tlocation_id=0" },
		{ "DO", "63.245.21.1", "georegion=64\tcountry_code=DO\tcity=SANTODOMINGO\tlat=18.47\tlong=-69.90\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=23520\tlocation_id=0" },
		{ "DZ", "62.145.69.1", "georegion=6\tcountry_code=DZ\tcity=ALGIERS\tlat=36.76\tlong=3.05\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=2000\tasnum=13126\tlocation_id=0" },
		{ "EC", "63.109.66.1", "georegion=66\tcountry_code=EC\tcity=QUITO\tlat=-0.22\tlong=-78.50\ttimezone=EST\tcontinent=SA\tthroughput=low\tbw=1\tnetwork=mci\tasnum=701\tlocation_id=0" },
		{ "EE", "46.29.248.1", "georegion=71\tcountry_code=EE\tcity=TALLINN\tlat=59.43\tlong=24.73\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=3249\tlocation_id=0" },
		{ "EG", "62.216.148.1", "georegion=67\tcountry_code=EG\tcity=CAIRO\tlat=30.05\tlong=31.25\ttimezone=GMT+2\tcontinent=AF\tthroughput=vhigh\tbw=2000\tasnum=15412\tlocation_id=0" },
		{ "ER", "193.220.61.225", "georegion=70\tcountry_code=ER\tcity=ASMERA\tlat=15.33\tlong=38.93\ttimezone=GMT+3\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=5377\tlocation_id=0" },
		{ "ES", "21.249.133.1", "georegion=200\tcountry_code=ES\tcity=MADRID\tlat=40.40\tlong=-3.68\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tlocation_id=0" },
		{ "ET", "80.84.25.41", "georegion=72\tcountry_code=ET\tcity=ADISABEBA\tlat=9.03\tlong=38.70\ttimezone=GMT+3\tcontinent=AF\tthroughput=vhigh\tbw=5000\tasnum=6774\tlocation_id=0" },
		{ "FI", "62.142.5.5", "georegion=76\tcountry_code=FI\tcity=HELSINKI\tlat=60.18\tlong=24.93\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=5000\tlocation_id=0" },
		{ "FJ", "27.123.128.1", "georegion=75\tcountry_code=FJ\tcity=SUVA\tlat=-18.13\tlong=178.42\ttimezone=GMT+12\tcontinent=OC\tthroughput=low\tbw=1\tasnum=9241\tlocation_id=0" },
		{ "FK", "62.208.72.1", "georegion=73\tcountry_code=FK\tcity=STANLEY\tlat=-51.70\tlong=-57.85\ttimezone=EST+1\tcontinent=SA\tthroughput=vhigh\tbw=1000\tasnum=1273\tlocation_id=0" },
		{ "FM", "63.84.110.1", "georegion=144\tcountry_code=FM\tcity=KOLONIA\tlat=6.96\tlong=158.21\ttimezone=GMT+11\tcontinent=OC\tthroughput=vhigh\tbw=2000\tnetwork=mci\tasnum=701\tlocation_id=0" },
		{ "FO", "80.77.128.1", "georegion=74\tcountry_code=FO\tcity=TORSHAVN\tlat=62.02\tlong=-6.77\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=5000\tnetwork=vodafone\tasnum=20963\tlocation_id=0" },
		{ "FR", "2.0.0.1", "georegion=77\tcountry_code=FR\tcity=NANTES\tlat=47.22\tlong=-1.55\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tnetwork=francetelecom\tasnum=3215\tlocation_id=0" },
		{ "GA", "78.138.20.1", "georegion=82\tcountry_code=GA\tcity=LIBREVILLE\tlat=0.38\tlong=9.45\ttimezone=GMT+1\tcontinent=AF\tthroughput=low\tbw=1\tasnum=8513\tlocation_id=0" },
		{ "GB", "2.96.0.1", "georegion=2\tcountry_code=GB\tregion_code=EN\tcity=LONDON\tlat=51.50\tlong=-0.12\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=5000\tnetwork=talktalk\tasnum=13285\tlocation_id=0" },
		{ "GD", "63.245.30.1", "georegion=90\tcountry_code=GD\tcity=SAINTGEORGES\tlat=12.05\tlong=-61.75\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=46650\tlocation_id=0" },
		{ "GE", "46.49.0.1", "georegion=84\tcountry_code=GE\tcity=TBILISI\tlat=41.72\tlong=44.78\ttimezone=GMT+4\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=28751\tlocation_id=0" },
		{ "GF", "200.13.136.1", "georegion=79\tcountry_code=GF\tcity=MATOURY\tlat=4.85\tlong=-52.33\ttimezone=GMT-3\tcontinent=SA\tthroughput=vhigh\tbw=5000\tasnum=27806\tlocation_id=0" },
		{ "GG", "78.24.211.49", "georegion=2\tcountry_code=GG\tcity=SAINTPETERPORT\tlat=49.45\tlong=-2.53\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=14537\tlocation_id=0" },
		{ "GH", "63.103.132.1", "georegion=86\tcountry_code=GH\tcity=ACCRA\tlat=5.55\tlong=-0.22\ttimezone=GMT\tcontinent=AF\tthroughput=low\tbw=1\tnetwork=mci\tasnum=701\tlocation_id=0" },
		{ "GI", "81.31.197.53", "georegion=87\tcountry_code=GI\tcity=GIBRALTAR\tlat=36.13\tlong=-5.35\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=24974\tlocation_id=0" },
		{ "GL", "88.83.0.1", "georegion=89\tcountry_code=GL\tcity=GODTHAB\tlat=64.18\tlong=-51.75\ttimezone=GMT-3\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=8818\tnetwork_type=dsl\tlocation_id=0" },
		{ "GM", "62.173.193.97", "georegion=83\tcountry_code=GM\tcity=BANJUL\tlat=13.45\tlong=-16.58\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=257\tnetwork=bt\tasnum=5400\tlocation_id=0" },
		{ "GN", "77.70.131.89", "georegion=94\tcountry_code=GN\tcity=CONAKRY\tlat=9.51\tlong=-13.71\ttimezone=GMT\tcontinent=AF\tthroughput=high\tbw=57\tasnum=8841\tlocation_id=0" },
		{ "GP", "81.52.208.1", "georegion=91\tcountry_code=GP\tcity=POINTEAPITRE\tlat=16.23\tlong=-61.52\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=257\tasnum=16028\tlocation_id=0" },
		{ "GQ", "80.78.18.193", "georegion=69\tcountry_code=GQ\tcity=MALABO\tlat=3.75\tlong=8.78\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=1000\tasnum=42732\tlocation_id=0" },
		{ "GR", "2.84.0.1", "georegion=88\tcountry_code=GR\tcity=ATHENS\tlat=37.98\tlong=23.73\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=6799\tlocation_id=0" },
		{ "GS", "201.245.183.89", "georegion=199\tcountry_code=GS\tcity=STROMNESS\tlat=-54.16\tlong=-36.72\ttimezone=GMT-2\tcontinent=SA\tthroughput=vhigh\tbw=2000\tasnum=19429\tlocation_id=0" },
		{ "GT", "63.245.72.1", "georegion=93\tcountry_code=GT\tcity=GUATEMALACITY\tlat=14.63\tlong=-90.52\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=23520\tlocation_id=0" },
		{ "GU", "49.128.104.1", "georegion=92\tcountry_code=GU\tcity=HAGATNA\tlat=13.4744\tlong=144.7478\ttimezone=GMT+10\tcontinent=OC\tthroughput=vhigh\tbw=257\tlocation_id=0" },
		{ "GW", "194.65.87.1", "georegion=95\tcountry_code=GW\tcity=BISSAU\tlat=11.85\tlong=-15.58\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=3243\tlocation_id=0" },
		{ "GY", "66.178.31.1", "georegion=96\tcountry_code=GY\tcity=GEORGETOWN\tlat=6.80\tlong=-58.17\ttimezone=EST+1\tcontinent=SA\tthroughput=high\tbw=57\tasnum=16422\tlocation_id=0" },
		{ "HK", "1.36.0.1", "georegion=101\tcountry_code=HK\tcity=HONGKONG\tlat=22.28\tlong=114.15\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=4760\tlocation_id=0" },
		{ "HN", "63.161.64.1", "georegion=100\tcountry_code=HN\tcity=TEGUCIGALPA\tlat=14.10\tlong=-87.22\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=257\tnetwork=sprint\tasnum=27696\tlocation_id=0" },
		{ "HR", "77.67.57.33", "georegion=57\tcountry_code=HR\tcity=ZAGREB\tlat=45.80\tlong=16.00\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=3257\tlocation_id=0" },
		{ "HT", "63.65.10.1", "georegion=97\tcountry_code=HT\tcity=PORTAUPRINCE\tlat=18.54\tlong=-72.33\ttimezone=EST\tcontinent=NA\tthroughput=vhigh\tbw=1000\tnetwork=mci\tasnum=701\tlocation_id=0" },
		{ "HU", "46.28.216.1", "georegion=102\tcountry_code=HU\tcity=BUDAPEST\tlat=47.50\tlong=19.08\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=257\tasnum=41885\tlocation_id=0" },
		{ "ID", "14.102.152.1", "georegion=105\tcountry_code=ID\tcity=BANDUNG\tlat=-6.90\tlong=107.60\ttimezone=GMT+7\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=55653\tlocation_id=0" },
		{ "IE", "32.58.129.1", "georegion=108\tcountry_code=IE\tcity=DUBLIN\tlat=53.33\tlong=-6.25\ttimezone=GMT\tcontinent=EU\tthroughput=low\tbw=1\tnetwork=att\tasnum=2686\tlocation_id=0" },
		{ "IL", "2.52.0.1", "georegion=109\tcountry_code=IL\tcity=TELAVIV\tlat=32.07\tlong=34.77\ttimezone=GMT+2\tcontinent=AS\tthroughput=low\tbw=1\tasnum=12400\tlocation_id=0" },
		{ "IM", "77.67.63.69", "georegion=2\tcountry_code=IM\tcity=DOUGLAS\tlat=54.15\tlong=-4.48\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=3257\tlocation_id=0" },
		{ "IN", "210.210.18.53", "georegion=104\tcountry_code=IN\tregion_code=DL\tcity=NEWDELHI\tlat=28.60\tlong=77.20\ttimezone=GMT+5.50\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=9583\tlocation_id=0" },
		{ "IO", "202.44.112.1", "georegion=34\tcountry_code=IO\tcity=DIEGOGARCIA\tlat=-7.00\tlong=72.00\ttimezone=GMT+5\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=17458\tlocation_id=0" },
		{ "IQ", "62.32.53.129", "georegion=107\tcountry_code=IQ\tcity=BAGHDAD\tlat=33.34\tlong=44.39\ttimezone=GMT+3\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=47601\tlocation_id=0" },
		{ "IR", "46.28.72.1", "georegion=106\tcountry_code=IR\tcity=TEHRAN\tlat=35.67\tlong=51.42\ttimezone=GMT+3.50\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=51355\tlocation_id=0" },
		{ "IS", "46.28.152.1", "georegion=103\tcountry_code=IS\tcity=REYKJAVIK\tlat=64.15\tlong=-21.95\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=5000\tlocation_id=0" },
		{ "IT", "2.32.0.1", "georegion=110\tcountry_code=IT\tcity=MILANO\tlat=45.47\tlong=9.20\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=44957\tnetwork_type=dsl\tlocation_id=0" },
		{ "JE", "77.73.186.217", "georegion=2\tcountry_code=JE\tcity=SAINTHELIER\tlat=49.18\tlong=-2.10\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=13126\tlocation_id=0" },
		{ "JM", "65.183.0.1", "georegion=111\tcountry_code=JM\tcity=KINGSTON\tlat=18.00\tlong=-76.80\ttimezone=EST\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=30689\tlocation_id=0" },
		{ "JO", "46.32.96.1", "georegion=113\tcountry_code=JO\tcity=AMMAN\tlat=31.95\tlong=35.93\ttimezone=GMT+2\tcontinent=AS\tthroughput=low\tbw=1\tasnum=48832\tlocation_id=0" },
		{ "JP", "1.0.16.0", "georegion=112\tcountry_code=JP\tregion_code=13\tcity=TOKYO\tlat=35.69\tlong=139.75\ttimezone=GMT+9\tcontinent=AS\tthroughput=vhigh\tbw=2000\tlocation_id=0" },
		{ "KE", "62.56.156.1", "georegion=115\tcountry_code=KE\tcity=NAIROBI\tlat=-1.28\tlong=36.82\ttimezone=GMT+3\tcontinent=AF\tthroughput=med\tbw=57\tasnum=12491\tlocation_id=0" },
		{ "KG", "77.95.56.1", "georegion=120\tcountry_code=KG\tcity=BISHKEK\tlat=42.90\tlong=74.60\ttimezone=GMT+5\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=8449\tlocation_id=0" },
		{ "KH", "27.109.112.1", "georegion=39\tcountry_code=KH\tcity=PREAH\tlat=13.60\tlong=105.07\ttimezone=GMT+7\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=45498\tlocation_id=0" },
		{ "KI", "202.6.120.1", "georegion=116\tcountry_code=KI\tcity=BIKENIBEU\tlat=1.35\tlong=173.13\ttimezone=GMT+12\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=38456\tlocation_id=0" },
		{ "KM", "80.88.136.137", "georegion=51\tcountry_code=KM\tcity=MORONI\tlat=-11.70\tlong=43.24\ttimezone=GMT+3\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "KN", "66.205.22.225", "georegion=183\tcountry_code=KN\tcity=BASSETERRE\tlat=17.30\tlong=-62.72\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=22351\tlocation_id=0" },
		{ "KP", "175.45.176.1", "georegion=117\tcountry_code=KP\tcity=PYONGYANG\tlat=39.02\tlong=125.75\ttimezone=GMT+9\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=131279\tlocation_id=0" },
		{ "KR", "1.11.0.1", "georegion=118\tcountry_code=KR\tcity=SEOUL\tlat=37.57\tlong=127.00\ttimezone=GMT+9\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=18313\tlocation_id=0" },
		{ "KW", "62.69.128.1", "georegion=119\tcountry_code=KW\tcity=KUWAIT\tlat=29.37\tlong=47.98\ttimezone=GMT+3\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=6412\tlocation_id=0" },
		{ "KY", "63.136.112.1", "georegion=43\tcountry_code=KY\tcity=GEORGETOWN\tlat=19.30\tlong=-81.38\ttimezone=EST\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=6639\tnetwork_type=dsl\tlocation_id=0" },
		{ "KZ", "2.72.0.1", "georegion=114\tcountry_code=KZ\tcity=ALMATY\tlat=43.25\tlong=76.95\ttimezone=GMT+6\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=29355\tlocation_id=0" },
		{ "LA", "80.255.40.9", "georegion=121\tcountry_code=LA\tcity=VIENTIANE\tlat=17.97\tlong=102.60\ttimezone=GMT+7\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=22351\tlocation_id=0" },
		{ "LB", "62.32.62.241", "georegion=123\tcountry_code=LB\tcity=BEIRUT\tlat=33.87\tlong=35.51\ttimezone=GMT+2\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=47601\tlocation_id=0" },
		{ "LC", "65.48.170.1", "georegion=184\tcountry_code=LC\tcity=CASTRIES\tlat=14.00\tlong=-61.00\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=11139\tlocation_id=0" },
		{ "LI", "80.66.224.1", "georegion=127\tcountry_code=LI\tcity=VADUZ\tlat=47.13\tlong=9.52\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=20634\tlocation_id=0" },
		{ "LK", "61.245.160.1", "georegion=201\tcountry_code=LK\tcity=COLOMBO\tlat=6.93\tlong=79.85\ttimezone=GMT+6\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=45356\tlocation_id=0" },
		{ "LR", "63.103.136.1", "georegion=125\tcountry_code=LR\tcity=MONROVIA\tlat=6.31\tlong=-10.80\ttimezone=GMT\tcontinent=AF\tthroughput=low\tbw=1\tnetwork=mci\tasnum=701\tlocation_id=0" },
		{ "LS", "217.15.125.1", "georegion=124\tcountry_code=LS\tcity=MASERU\tlat=-29.32\tlong=27.48\ttimezone=GMT+2\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=30844\tlocation_id=0" },
		{ "LT", "62.80.224.1", "georegion=128\tcountry_code=LT\tcity=VILNIUS\tlat=54.68\tlong=25.32\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=25406\tlocation_id=0" },
		{ "LU", "46.29.176.1", "georegion=129\tcountry_code=LU\tcity=LUXEMBOURG\tlat=49.61\tlong=6.13\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tasnum=51405\tlocation_id=0" },
		{ "LV", "46.28.56.1", "georegion=122\tcountry_code=LV\tcity=RIGA\tlat=56.95\tlong=24.10\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=197271\tlocation_id=0" },
		{ "LY", "80.231.6.1", "georegion=126\tcountry_code=LY\tcity=TRIPOLI\tlat=32.89\tlong=13.18\ttimezone=GMT+2\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=6453\tlocation_id=0" },
		{ "MA", "62.134.185.169", "georegion=149\tcountry_code=MA\tcity=CASABLANCA\tlat=33.59\tlong=-7.62\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=5000\tnetwork=bt\tasnum=5400\tlocation_id=0" },
		{ "MC", "62.245.2.65", "georegion=146\tcountry_code=MC\tcity=MONACO\tlat=43.73\tlong=7.42\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tasnum=16276\tlocation_id=0" },
		{ "MD", "62.32.63.225", "georegion=145\tcountry_code=MD\tcity=CHISINAU\tlat=47.01\tlong=28.86\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=47601\tlocation_id=0" },
		{ "ME", "77.222.0.1", "georegion=239\tcountry_code=ME\tcity=CRNAGORA\tlat=43.22\tlong=19.01\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=8585\tnetwork_type=dsl\tlocation_id=0" },
		{ "MG", "62.173.237.129", "georegion=132\tcountry_code=MG\tcity=ANTANANARIVO\tlat=-18.92\tlong=47.52\ttimezone=GMT+3\tcontinent=AF\tthroughput=vhigh\tbw=5000\tnetwork=bt\tasnum=5400\tlocation_id=0" },
		{ "MH", "64.86.23.1", "georegion=138\tcountry_code=MH\tcity=MAJURO\tlat=7.10\tlong=171.38\ttimezone=GMT+12\tcontinent=OC\tthroughput=vhigh\tbw=1000\tasnum=24439\tlocation_id=0" },
		{ "MK", "46.29.168.1", "georegion=131\tcountry_code=MK\tcity=SKOPJE\tlat=42.00\tlong=21.43\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=34547\tlocation_id=0" },
		{ "ML", "63.229.51.225", "georegion=136\tcountry_code=ML\tcity=BAMAKO\tlat=12.65\tlong=-8.00\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=1000\tnetwork=qwest\tasnum=209\tlocation_id=0" },
		{ "MM", "203.81.64.1", "georegion=151\tcountry_code=MM\tcity=RANGOON\tlat=16.78\tlong=96.17\ttimezone=GMT+6.50\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=45419\tlocation_id=0" },
		{ "MN", "27.123.212.1", "georegion=147\tcountry_code=MN\tcity=ULAANBAATAR\tlat=47.92\tlong=106.92\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=55805\tlocation_id=0" },
		{ "MO", "27.109.128.1", "georegion=130\tcountry_code=MO\tcity=MACAU\tlat=22.20\tlong=113.55\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=4609\tlocation_id=0" },
		{ "MP", "64.86.72.1", "georegion=164\tcountry_code=MP\tcity=SAIPAN\tlat=16.0000\tlong=145.5003\ttimezone=GMT+10\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=7131\tlocation_id=0" },
		{ "MQ", "81.52.192.1", "georegion=139\tcountry_code=MQ\tcity=FORTDEFRANCE\tlat=14.60\tlong=-61.08\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tnetwork=francetelecom\tasnum=5511\tlocation_id=0" },
		{ "MR", "80.88.157.209", "georegion=140\tcountry_code=MR\tcity=NOUAKCHOTT\tlat=18.10\tlong=-15.95\ttimezone=GMT\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "MS", "199.7.90.1", "georegion=148\tcountry_code=MS\tcity=OLVESTON\tlat=16.73\tlong=-62.22\ttimezone=EST+1\tcontinent=NA\tthroughput=low\tbw=1\tasnum=11139\tlocation_id=0" },
		{ "MT", "46.54.0.1", "georegion=137\tcountry_code=MT\tcity=MELITA\tlat=35.89\tlong=14.40\ttimezone=GMT+1\tcontinent=EU\tthroughput=low\tbw=1\tasnum=12709\tlocation_id=0" },
		{ "MU", "80.15.224.1", "georegion=141\tcountry_code=MU\tcity=PORTLOUIS\tlat=-20.17\tlong=57.50\ttimezone=GMT+4\tcontinent=AF\tthroughput=vhigh\tbw=5000\tnetwork=francetelecom\tasnum=5511\tlocation_id=0" },
		{ "MV", "27.114.128.1", "georegion=135\tcountry_code=MV\tcity=MALE\tlat=4.17\tlong=73.50\ttimezone=GMT+5\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=7642\tlocation_id=0" },
		{ "MW", "62.12.35.1", "georegion=133\tcountry_code=MW\tcity=BLANTYRE\tlat=-15.78\tlong=35.00\ttimezone=GMT+2\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "MX", "32.59.49.97", "georegion=143\tcountry_code=MX\tcity=MONTERREY\tlat=25.67\tlong=-100.32\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=2000\tnetwork=att\tasnum=2688\tlocation_id=0" },
		{ "MY", "1.9.0.1", "georegion=134\tcountry_code=MY\tcity=BAHARU\tlat=6.85\tlong=116.83\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=2000\tnetwork=tmnet\tasnum=4788\tlocation_id=0" },
		{ "MZ", "62.56.136.1", "georegion=150\tcountry_code=MZ\tcity=MOZAMBIQUE\tlat=-15.03\tlong=40.74\ttimezone=GMT+2\tcontinent=AF\tthroughput=low\tbw=1\tasnum=12491\tlocation_id=0" },
		{ "NA", "78.109.16.137", "georegion=152\tcountry_code=NA\tcity=WINDHOEK\tlat=-22.57\tlong=17.08\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=5000\tasnum=41665\tlocation_id=0" },
		{ "NC", "27.122.0.1", "georegion=157\tcountry_code=NC\tcity=NOUVILLE\tlat=-22.27\tlong=166.40\ttimezone=GMT+11\tcontinent=OC\tthroughput=vhigh\tbw=2000\tlocation_id=0" },
		{ "NE", "67.148.49.33", "georegion=160\tcountry_code=NE\tcity=NIAMEY\tlat=13.52\tlong=2.12\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=1000\tnetwork=qwest\tasnum=209\tlocation_id=0" },
		{ "NF", "203.12.249.1", "georegion=163\tcountry_code=NF\tcity=KINGSTON\tlat=-29.05\tlong=167.95\ttimezone=GMT+11\tcontinent=OC\tthroughput=vhigh\tbw=5000\tasnum=17819\tlocation_id=0" },
		{ "NG", "62.12.33.9", "georegion=161\tcountry_code=NG\tcity=LAGOS\tlat=6.45\tlong=3.40\ttimezone=GMT+1\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "NI", "63.245.19.1", "georegion=159\tcountry_code=NI\tcity=MANAGUA\tlat=12.15\tlong=-86.27\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=19447\tlocation_id=0" },
		{ "NL", "12.206.123.161", "georegion=155\tcountry_code=NL\tcity=AMSTERDAM\tlat=52.35\tlong=4.92\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tnetwork=att\tasnum=7018\tlocation_id=0" },
		{ "NO", "46.29.216.1", "georegion=165\tcountry_code=NO\tcity=OSLO\tlat=59.92\tlong=10.75\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=44764\tlocation_id=0" },
		{ "NP", "14.128.12.1", "georegion=154\tcountry_code=NP\tcity=LALITPUR\tlat=27.67\tlong=85.33\ttimezone=GMT+5.75\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=55763\tlocation_id=0" },
		{ "NR", "203.98.224.1", "georegion=153\tcountry_code=NR\tcity=YAREN\tlat=-0.52\tlong=166.92\ttimezone=GMT+12\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=9241\tlocation_id=0" },
		{ "NU", "49.156.48.1", "georegion=162\tcountry_code=NU\tcity=ALOFI\tlat=-19.02\tlong=-169.92\ttimezone=GMT-11\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=4648\tlocation_id=0" },
		{ "NZ", "14.1.32.1", "georegion=158\tcountry_code=NZ\tcity=AUCKLAND\tlat=-36.87\tlong=174.77\ttimezone=GMT+12.75\tcontinent=OC\tthroughput=low\tbw=1\tasnum=45177\tlocation_id=0" },
		{ "OM", "46.40.192.1", "georegion=166\tcountry_code=OM\tcity=MASQAT\tlat=23.61\tlong=58.59\ttimezone=GMT+4\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=50010\tlocation_id=0" },
		{ "PA", "60.234.70.193", "georegion=169\tcountry_code=PA\tcity=SANFRANCISCO\tlat=8.98\tlong=-79.50\ttimezone=EST\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=17746\tlocation_id=0" },
		{ "PE", "63.146.200.1", "georegion=172\tcountry_code=PE\tcity=SANISIDRO\tlat=-12.12\tlong=-77.05\ttimezone=EST\tcontinent=SA\tthroughput=vhigh\tbw=2000\tnetwork=qwest\tasnum=209\tlocation_id=0" },
		{ "PF", "123.50.64.1", "georegion=80\tcountry_code=PF\tcity=PAPEETE\tlat=-17.53\tlong=-149.57\ttimezone=PST-2\tcontinent=OC\tthroughput=vhigh\tbw=1000\tasnum=9471\tlocation_id=0" },
		{ "PG", "14.192.72.1", "georegion=170\tcountry_code=PG\tcity=WAIGANI\tlat=-9.43\tlong=147.17\ttimezone=GMT+10\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=17828\tlocation_id=0" },
		{ "PH", "14.192.0.1", "georegion=173\tcountry_code=PH\tcity=MANILA\tlat=14.58\tlong=121.00\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=1000\tasnum=45464\tlocation_id=0" },
		{ "PK", "14.192.128.1", "georegion=167\tcountry_code=PK\tcity=GULSHAN\tlat=30.28\tlong=72.35\ttimezone=GMT+5\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=45814\tlocation_id=0" },
		{ "PL", "46.28.8.1", "georegion=175\tcountry_code=PL\tcity=WARSAW\tlat=52.25\tlong=21.00\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=257\tasnum=31229\tlocation_id=0" },
		{ "PM", "70.36.0.1", "georegion=203\tcountry_code=PM\tcity=SAINTPIERRE\tlat=46.77\tlong=-56.18\ttimezone=GMT-3\tcontinent=NA\tthroughput=vhigh\tbw=2000\tasnum=3695\tlocation_id=0" },
		{ "PR", "24.41.128.0", "georegion=177\tcountry_code=PR\tcity=PONCE\tmsa=6360\tareacode=787\tcounty=PONCE\tfips=72113\tlat=18.0055\tlong=-66.6209\ttimezone=EST+1\tzip=00716-00717+00728+00730-00734\tcontinent=NA\tthroughput=vhigh\tbw=2000\tnetwork=att\tasnum=7018\tlocation_id=0" },
		{ "PS", "46.28.136.1", "georegion=3\tcountry_code=PS\tcity=RAMALLAH\tlat=31.90\tlong=35.20\ttimezone=GMT+2\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=51440\tlocation_id=0" },
		{ "PT", "2.80.0.1", "georegion=176\tcountry_code=PT\tcity=LISBON\tlat=38.72\tlong=-9.13\ttimezone=GMT\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=3243\tnetwork_type=dsl\tlocation_id=0" },
		{ "PW", "64.86.255.1", "georegion=168\tcountry_code=PW\tcity=KOROR\tlat=7.33\tlong=134.48\ttimezone=GMT+9\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=6453\tlocation_id=0" },
		{ "PY", "66.178.20.65", "georegion=171\tcountry_code=PY\tcity=ASUNCION\tlat=-25.27\tlong=-57.67\ttimezone=EST+1\tcontinent=SA\tthroughput=high\tbw=57\tasnum=16422\tlocation_id=0" },
		{ "QA", "78.100.0.1", "georegion=178\tcountry_code=QA\tcity=DOHA\tlat=25.29\tlong=51.53\ttimezone=GMT+3\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=8781\tlocation_id=0" },
		{ "RE", "80.12.212.1", "georegion=179\tcountry_code=RE\tcity=SAINTDENIS\tlat=-20.87\tlong=55.47\ttimezone=GMT+4\tcontinent=AF\tthroughput=vhigh\tbw=257\tnetwork=francetelecom\tasnum=3215\tlocation_id=0" },
		{ "RO", "46.41.192.1", "georegion=180\tcountry_code=RO\tcity=BUCHAREST\tlat=44.43\tlong=26.10\ttimezone=GMT+2\tcontinent=EU\tthroughput=low\tbw=1\tlocation_id=0" },
		{ "RS", "46.40.0.1", "georegion=239\tcountry_code=RS\tcity=BELGRADE\tlat=44.82\tlong=20.47\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=257\tasnum=41897\tlocation_id=0" },
		{ "RU", "2.92.0.1", "georegion=181\tcountry_code=RU\tcity=MOSCOW\tlat=55.75\tlong=37.58\ttimezone=GMT+3\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=8402\tlocation_id=0" },
		{ "RW", "66.178.23.249", "georegion=182\tcountry_code=RW\tcity=KIGALI\tlat=-1.96\tlong=30.04\ttimezone=GMT+2\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=16422\tlocation_id=0" },
		{ "SA", "2.88.0.1", "georegion=189\tcountry_code=SA\tcity=RIYADH\tlat=24.64\tlong=46.77\ttimezone=GMT+3\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=25019\tlocation_id=0" },
		{ "SB", "202.1.160.1", "georegion=196\tcountry_code=SB\tcity=HONIARA\tlat=-9.43\tlong=159.95\ttimezone=GMT+11\tcontinent=OC\tthroughput=vhigh\tbw=257\tasnum=45891\tlocation_id=0" },
		{ "SC", "77.91.227.65", "georegion=191\tcountry_code=SC\tcity=VICTORIA\tlat=-4.62\tlong=55.45\ttimezone=GMT+4\tcontinent=AF\tthroughput=vhigh\tbw=2000\tasnum=41947\tlocation_id=0" },
		{ "SD", "62.12.40.121", "georegion=204\tcountry_code=SD\tcity=KHARTOUM\tlat=15.59\tlong=32.53\ttimezone=GMT+3\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "SE", "2.64.0.1", "georegion=208\tcountry_code=SE\tregion_code=AB\tcity=STOCKHOLM\tlat=59.33\tlong=18.05\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=2000\tasnum=44034\tnetwork_type=mobile\tlocation_id=0" },
		{ "SG", "14.100.0.1", "georegion=193\tcountry_code=SG\tcity=SINGAPORE\tlat=1.29\tlong=103.86\ttimezone=GMT+8\tcontinent=AS\tthroughput=low\tbw=1\tlocation_id=0" },
		{ "SI", "46.122.0.1", "georegion=195\tcountry_code=SI\tcity=LJUBLJANA\tlat=46.06\tlong=14.51\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=21283\tlocation_id=0" },
		{ "SK", "46.29.0.1", "georegion=194\tcountry_code=SK\tcity=BRATISLAVA\tlat=48.15\tlong=17.12\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=257\tasnum=197284\tlocation_id=0" },
		{ "SL", "63.161.182.1", "georegion=192\tcountry_code=SL\tcity=FREETOWN\tlat=8.49\tlong=-13.23\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=1000\tnetwork=sprint\tasnum=1239\tlocation_id=0" },
		{ "SM", "62.94.19.193", "georegion=187\tcountry_code=SM\tcity=SANMARINO\tlat=43.92\tlong=12.47\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=15589\tlocation_id=0" },
		{ "SN", "80.84.25.49", "georegion=190\tcountry_code=SN\tcity=DAKAR\tlat=14.67\tlong=-17.43\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=5000\tasnum=6774\tlocation_id=0" },
		{ "SO", "80.84.146.33", "georegion=197\tcountry_code=SO\tcity=MOGADISCIO\tlat=2.07\tlong=45.37\ttimezone=GMT+3\tcontinent=AF\tthroughput=vhigh\tbw=5000\tasnum=21057\tlocation_id=0" },
		{ "SR", "66.178.26.1", "georegion=205\tcountry_code=SR\tcity=PARAMARIBO\tlat=5.83\tlong=-55.17\ttimezone=GMT-3\tcontinent=SA\tthroughput=vhigh\tbw=257\tasnum=16422\tlocation_id=0" },
		{ "ST", "195.8.8.1", "georegion=188\tcountry_code=ST\tcity=SAOTOME\tlat=0.33\tlong=6.73\ttimezone=GMT\tcontinent=AF\tthroughput=low\tbw=1\tasnum=8657\tlocation_id=0" },
		{ "SX", "200.7.32.0", "georegion=156\tcountry_code=SX\tcity=PHILIPSBURG\tlat=18.03\tlong=-63.04\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=27734\tlocation_id=0" },
		{ "SV", "65.182.10.1", "georegion=68\tcountry_code=SV\tcity=SANSALVADOR\tlat=13.70\tlong=-89.20\ttimezone=CST\tcontinent=NA\tthroughput=vhigh\tbw=257\tasnum=20299\tlocation_id=0" },
		{ "SY", "46.53.0.1", "georegion=210\tcountry_code=SY\tcity=DAMASCUS\tlat=33.50\tlong=36.30\ttimezone=GMT+2\tcontinent=AS\tthroughput=low\tbw=1\tasnum=29256\tlocation_id=0" },
		{ "SZ", "62.173.208.1", "georegion=207\tcountry_code=SZ\tcity=MBABANE\tlat=-26.32\tlong=31.13\ttimezone=GMT+2\tcontinent=AF\tthroughput=vhigh\tbw=2000\tnetwork=bt\tasnum=5400\tlocation_id=0" },
		{ "TC", "65.255.48.1", "georegion=223\tcountry_code=TC\tcity=GRANDTURK\tlat=21.47\tlong=-71.13\ttimezone=EST\tcontinent=NA\tthroughput=vhigh\tbw=1000\tasnum=22933\tlocation_id=0" },
		{ "TD", "78.138.2.97", "georegion=45\tcountry_code=TD\tcity=NDJAMENA\tlat=12.12\tlong=15.05\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=1000\tasnum=8513\tlocation_id=0" },
		{ "TF", "200.7.37.81", "georegion=81\tcountry_code=TF\tcity=PORTAUXFRANCAIS\tlat=-49.35\tlong=70.22\ttimezone=GMT+5\tcontinent=OT\tthroughput=vhigh\tbw=2000\tasnum=27734\tlocation_id=0" },
		{ "TG", "83.229.9.233", "georegion=216\tcountry_code=TG\tcity=LOME\tlat=6.13\tlong=1.22\ttimezone=GMT\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=8513\tlocation_id=0" },
		{ "TH", "1.46.0.1", "georegion=215\tcountry_code=TH\tcity=BANGKOK\tlat=13.75\tlong=100.52\ttimezone=GMT+7\tcontinent=AS\tthroughput=med\tbw=57\tasnum=24378\tnetwork_type=mobile\tlocation_id=0" },
		{ "TJ", "62.16.67.1", "georegion=213\tcountry_code=TJ\tcity=DUSHANBE\tlat=38.57\tlong=68.77\ttimezone=GMT+5\tcontinent=AS\tthroughput=vhigh\tbw=5000\tasnum=2820\tlocation_id=0" },
		{ "TK", "27.96.24.1", "georegion=217\tcountry_code=TK\tcity=FAKAOFUVILLAGE\tlat=-9.38\tlong=-171.25\ttimezone=PST-2\tcontinent=OC\tthroughput=vhigh\tbw=5000\tlocation_id=0" },
		{ "TL", "180.189.160.1", "georegion=65\tcountry_code=TL\tcity=DILI\tlat=-8.56\tlong=125.57\ttimezone=GMT+9\tcontinent=AS\tthroughput=vhigh\tbw=257\tasnum=38077\tlocation_id=0" },
		{ "TM", "77.94.48.1", "georegion=222\tcountry_code=TM\tcity=ASHGABAT\tlat=37.95\tlong=58.38\ttimezone=GMT+5\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=20661\tlocation_id=0" },
		{ "TN", "80.85.27.201", "georegion=220\tcountry_code=TN\tcity=TUNIS\tlat=36.80\tlong=10.18\ttimezone=GMT+1\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=41697\tlocation_id=0" },
		{ "TO", "175.176.144.1", "georegion=218\tcountry_code=TO\tcity=NUKUALOFA\tlat=-21.13\tlong=-175.20\ttimezone=GMT+13\tcontinent=OC\tthroughput=high\tbw=57\tasnum=38201\tlocation_id=0" },
		{ "TR", "46.1.0.1", "georegion=221\tcountry_code=TR\tcity=ISTANBUL\tlat=41.02\tlong=28.96\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=34296\tlocation_id=0" },
		{ "TT", "64.28.128.1", "georegion=219\tcountry_code=TT\tcity=SAINTAUGUSTINE\tlat=10.65\tlong=-61.40\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=5639\tlocation_id=0" },
		{ "TV", "202.2.96.1", "georegion=224\tcountry_code=TV\tcity=FUNAFUTI\tlat=-8.52\tlong=179.22\ttimezone=GMT+12\tcontinent=OC\tthroughput=high\tbw=57\tasnum=38456\tlocation_id=0" },
		{ "TW", "1.34.0.1", "georegion=212\tcountry_code=TW\tcity=TAIPEI\tlat=25.02\tlong=121.45\ttimezone=GMT+8\tcontinent=AS\tthroughput=vhigh\tbw=2000\tnetwork=hinet\tasnum=3462\tlocation_id=0" },
		{ "TZ", "62.56.161.1", "georegion=214\tcountry_code=TZ\tcity=DARESSALAAM\tlat=-6.80\tlong=39.28\ttimezone=GMT+3\tcontinent=AF\tthroughput=high\tbw=57\tasnum=12491\tlocation_id=0" },
		{ "UA", "46.28.64.1", "georegion=226\tcountry_code=UA\tcity=KIEV\tlat=50.43\tlong=30.52\ttimezone=GMT+2\tcontinent=EU\tthroughput=vhigh\tbw=5000\tasnum=15626\tlocation_id=0" },
		{ "UG", "80.88.133.1", "georegion=225\tcountry_code=UG\tcity=KAMPALA\tlat=0.32\tlong=32.58\ttimezone=GMT+3\tcontinent=AF\tthroughput=high\tbw=57\tasnum=21125\tlocation_id=0" },
		{ "US", "203.0.113.1", "country_code=US\tregion_code=CA\tcity=LOSGATOS\tdma=807\tpmsa=7400\tmsa=7362\tareacode=408\tcounty=SANTACLARA\tfips=06085\tlat=37.1624\tlong=-121.959\ttimezone=PST\tzip=95030\tcontinent=NA\tthroughput=vhigh\tbw=5000\tasnum=2906" },
		{ "UY", "67.15.102.33", "georegion=229\tcountry_code=UY\tcity=MONTEVIDEO\tlat=-34.88\tlong=-56.18\ttimezone=GMT-3\tcontinent=SA\tthroughput=vhigh\tbw=5000\tasnum=21844\tlocation_id=0" },
		{ "UZ", "62.209.128.1", "georegion=230\tcountry_code=UZ\tcity=TASHKENT\tlat=40.13\tlong=68.37\ttimezone=GMT+5\tcontinent=AS\tthroughput=low\tbw=1\tasnum=34718\tlocation_id=0" },
		{ "VC", "24.92.144.1", "georegion=185\tcountry_code=VC\tcity=KINGSTOWN\tlat=13.13\tlong=-61.22\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=1000\tasnum=15344\tlocation_id=0" },
		{ "VE", "64.76.64.1", "georegion=232\tcountry_code=VE\tcity=CARACAS\tlat=10.50\tlong=-66.92\ttimezone=EST+1\tcontinent=SA\tthroughput=vhigh\tbw=5000\tasnum=3549\tlocation_id=0" },
		{ "VG", "62.122.32.1", "georegion=234\tcountry_code=VG\tcity=ROADTOWN\tlat=18.42\tlong=-64.62\ttimezone=EST+1\tcontinent=NA\tthroughput=low\tbw=1\tlocation_id=0" },
		{ "VI", "12.8.32.1", "georegion=235\tcountry_code=VI\tcity=SAINTCROIX\tlat=17.7193\tlong=-64.8336\ttimezone=EST+1\tcontinent=NA\tthroughput=vhigh\tbw=5000\tnetwork=att\tasnum=7018\tlocation_id=0" },
		{ "VN", "1.52.0.1", "georegion=233\tcountry_code=VN\tcity=HANOI\tlat=21.03\tlong=105.85\ttimezone=GMT+7\tcontinent=AS\tthroughput=vhigh\tbw=2000\tasnum=18403\tlocation_id=0" },
		{ "VU", "113.11.240.1", "georegion=231\tcountry_code=VU\tcity=PORTVILA\tlat=-17.73\tlong=168.32\ttimezone=GMT+11\tcontinent=OC\tthroughput=high\tbw=57\tasnum=9249\tlocation_id=0" },
		{ "WF", "27.125.192.1", "georegion=236\tcountry_code=WF\tcity=MATAUTU\tlat=-13.28\tlong=-176.13\ttimezone=GMT+12\tcontinent=OC\tthroughput=high\tbw=57\tasnum=45879\tnetwork_type=dsl\tlocation_id=0" },
		{ "WS", "64.86.14.97", "georegion=186\tcountry_code=WS\tcity=APIA\tlat=-13.83\tlong=-171.73\ttimezone=GMT-11\tcontinent=OC\tthroughput=vhigh\tbw=5000\tasnum=6453\tlocation_id=0" },
		{ "YE", "80.88.132.249", "georegion=238\tcountry_code=YE\tcity=SANA\tlat=15.35\tlong=44.21\ttimezone=GMT+3\tcontinent=AS\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" },
		{ "YT", "213.255.207.1", "georegion=142\tcountry_code=YT\tcity=MAMOUDZOU\tlat=-12.78\tlong=45.23\ttimezone=GMT+3\tcontinent=AF\tthroughput=vhigh\tbw=257\tasnum=8513\tlocation_id=0" },
		{ "ZA", "62.184.8.33", "georegion=198\tcountry_code=ZA\tcity=JOHANNESBURG\tlat=-26.20\tlong=28.08\ttimezone=GMT+2\tcontinent=AF\tthroughput=low\tbw=1\tnetwork=att\tlocation_id=0" },
		{ "ZM", "62.56.216.1", "georegion=240\tcountry_code=ZM\tcity=LUSAKA\tlat=-15.42\tlong=28.28\ttimezone=GMT+2\tcontinent=AF\tthroughput=high\tbw=57\tasnum=12491\tlocation_id=0" },
		{ "ZW", "62.12.33.65", "georegion=241\tcountry_code=ZW\tcity=HARARE\tlat=-17.86\tlong=31.03\ttimezone=GMT+2\tcontinent=AF\tthroughput=low\tbw=1\tasnum=21125\tlocation_id=0" }
	};
	
	/**
	 * Payload for a country with no row. Its single %s is filled with the country's id, so an id
	 * of "XX" yields "georegion=0\tcountry_code=XX\tcity=NOWHERE..." with every other field fixed.
	 * Because it goes through String.format, a literal percent sign added here must be written as
	 * %%. Adding a second %s without a second argument makes format throw
	 * MissingFormatArgumentException, which getDefaultData's catch turns into a null result.
	 */
	private static final String BOGUS_DATA_FMT = "georegion=0\tcountry_code=%s\tcity=NOWHERE\tlat=42.50\tlong=1.50\ttimezone=GMT+1\tcontinent=EU\tthroughput=vhigh\tbw=1000\tasnum=22351\tlocation_id=0";
	/**
	 * Maps each resolved country to its whole row, so getDefaultData can read both the address at
	 * index 1 and the payload at index 2. Keys are the NFCountry values returned by findInstance,
	 * stored under the ISOCountry type. A lookup succeeds only when its argument equals one of
	 * these keys under that type's equals and hashCode. The map is written only in the static
	 * block and only read afterwards. Class initialization completes before other threads can use
	 * the class, so readers see the filled map.
	 */
	private static final Map<ISOCountry, String[]> s_defaultCountryMap = new HashMap<ISOCountry, String[]>();
	/**
	 * Assigned as the last step of the static block, after the map is filled, so the object
	 * getInstance hands out always comes with its defaults loaded.
	 */
	private static final DefaultGeoData s_instance;
	/**
	 * The first call to this method triggers class initialization if nothing has yet, so the table
	 * is parsed into the map before the instance is returned. Every call returns the same object.
	 */
	public static DefaultGeoData getInstance() {
		// No null check is needed: the field is final and is assigned in the static block, which
		// finishes before any caller can reach this method.
		return s_instance;
	}

	static {
		// Walks every row once at class load. Each row is handled in its own try, so one bad row
		// doesn't stop the remaining rows from loading. Only index 0 is read here; indexes 1 and 2
		// are not touched until getDefaultData uses them, so a malformed payload doesn't show up
		// at load time.
		for (final String[] geoData : DEFAULT_GEO_DATA) {
			// Catching Throwable keeps any failure, including an Error, from leaving the static
			// initializer. An exception escaping here would fail class initialization with
			// ExceptionInInitializerError, and every later use of the class would then throw
			// NoClassDefFoundError.
			try {
				// Resolves the row's code to the object used as the map key. What happens for an
				// unrecognized code is decided by NFCountry. If it throws, the catch below skips
				// the row. If it returns null, the row is stored under a null key, which HashMap
				// allows.
				final NFCountry country = NFCountry.findInstance(geoData[0]);
				// put replaces any earlier value for an equal key. When two rows resolve to the
				// same country, the later row in the table wins and the earlier one is dropped
				// without a log entry. The raw row is stored rather than a built GeoData, so
				// building runs again on every getDefaultData call.
				s_defaultCountryMap.put(country, geoData);
			} catch (final Throwable e) {
				// Logs the throwable and moves on to the next row. The country for the skipped row
				// then has no entry, so getDefaultData takes its generic-payload branch for it.
				LOGGER.error(e);
			}
		}
		// Created only after the loop has run over every row, so the instance never exists before
		// the map is filled. Row failures are caught inside the loop and don't prevent this
		// assignment.
		s_instance = new DefaultGeoData();
	}
	/**
	 * Private so that outside code can't construct more instances; there is nothing to set,
	 * because all data lives in static fields.
	 */
	private DefaultGeoData() {		
	}

	public GeoData getDefaultData(final ISOCountry country) {
		// Starts as null and is replaced only by a successful build, so every path through the
		// catch ends by returning null.
		GeoData response = null;
		// Returns null both when the country has no entry and when country is null with no row
		// stored under a null key; HashMap permits null keys, so this get itself doesn't throw.
		// Both cases take the generic branch.
		final String[] data = s_defaultCountryMap.get(country);
		// The try wraps both branches, covering the build call, the format call and
		// country.getId(). For a null country, getId throws NullPointerException, which the catch
		// logs, and the method returns null.
		try {
			// The two branches differ only in their inputs to buildFromRawResponse. A stored row
			// supplies its own address and payload. An absent one gets the fixed address and a
			// payload built from BOGUS_DATA_FMT.
			if (data != null) {
				// Index 1 is the address and index 2 the payload. A row with fewer than three
				// elements throws ArrayIndexOutOfBoundsException here, which the catch logs and
				// turns into a null result.
				response = GeoDataImpl.buildFromRawResponse(data[1], data[2]);
			} else {
				// Unknown country: placeholder address with generic data for that country code
				response = GeoDataImpl.buildFromRawResponse("1.2.3.4", String.format(BOGUS_DATA_FMT, country.getId()));
			}
		} catch (final Throwable t) {
			// Catches Throwable, so Errors are logged and swallowed too. getClass() turns into
			// "class " followed by the fully qualified name in the message, and the throwable is
			// passed along so its stack trace is logged. Control then falls through to the return
			// with response still null.
			LOGGER.error("Fatal exception in " + getClass(), t);
		}
		// Returns the built GeoData, or null when building, formatting or the getId call failed;
		// nothing here retries or substitutes another default.
		return response;
	}
}
