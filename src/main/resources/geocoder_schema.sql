-- The geocoder's tables, created in the schema of the geocoder's user (GEO).
-- Per-country tables carry the profile's table suffix, here _US. The partition key column is
-- PARTITION_ID, and the data model version is not 0.1, so the *_HN2 columns exist.
-- Geometries are MDSYS.SDO_GEOMETRY (SRID 8307, longitude/latitude). The spatial indexes
-- (with their USER_SDO_GEOM_METADATA rows) and the text indexes named in the code's hints are
-- left out: the stand-in database computes SDO_NN, SDO_ANYINTERACT and CONTAINS without them.

CREATE TABLE gc_country_profile (
  country_code_2            VARCHAR2(2) PRIMARY KEY,
  primary_lang_code         VARCHAR2(3),
  lang_code_2               VARCHAR2(3),
  lang_code_3               VARCHAR2(3),
  lang_code_4               VARCHAR2(3),
  lon                       DOUBLE PRECISION,
  lat                       DOUBLE PRECISION,
  srid                      NUMBER(10),
  region_level              NUMBER(2),
  municipality_level        NUMBER(2),
  settlement_level          NUMBER(2),
  region_is_allowed         CHAR(1),
  region_is_optional        CHAR(1),
  region_is_required        CHAR(1),
  municipality_is_allowed   CHAR(1),
  municipality_is_optional  CHAR(1),
  municipality_is_required  CHAR(1),
  treat_settlement_as_city  CHAR(1),
  use_context_city          CHAR(1),
  use_context_road          CHAR(1),
  seperate_prefix           CHAR(1),
  seperate_street_type      CHAR(1),
  seperate_suffix           CHAR(1),
  time_zone_allowed         CHAR(1),
  table_suffix              VARCHAR2(16),
  index_suffix              VARCHAR2(16),
  partition_key_column_name VARCHAR2(30),
  version                   VARCHAR2(16)
);

CREATE TABLE gc_parser_profiles (
  country_code   VARCHAR2(2),
  section_label  VARCHAR2(64),
  position       VARCHAR2(64),
  separateness   VARCHAR2(64),
  output_keyword VARCHAR2(256),
  keywords       MDSYS.SDO_KEYWORDARRAY
);

CREATE TABLE gc_parser_profileAFS (
  country_code          VARCHAR2(2),
  address_format_string CLOB
);

-- Administrative areas, one row per area and language; an area at level L has its own id in
-- LEVEL<L>_AREA_ID and its ancestors' ids in the lower levels. Alias rows have IS_ALIAS 'T'.
CREATE TABLE gc_area_us (
  area_id              NUMBER(12),
  area_name            VARCHAR2(128),
  real_name            VARCHAR2(128),
  lang_code            VARCHAR2(3),
  admin_level          NUMBER(2),
  level1_area_id       NUMBER(12),
  level2_area_id       NUMBER(12),
  level3_area_id       NUMBER(12),
  level4_area_id       NUMBER(12),
  level5_area_id       NUMBER(12),
  level6_area_id       NUMBER(12),
  level7_area_id       NUMBER(12),
  center_long          DOUBLE PRECISION,
  center_lat           DOUBLE PRECISION,
  road_segment_id      NUMBER(12),
  postal_code          VARCHAR2(16),
  country_code_2       VARCHAR2(2),
  partition_id         NUMBER(6),
  is_alias             CHAR(1),
  transliteration_type VARCHAR2(16)
);

CREATE TABLE gc_road_us (
  road_id              NUMBER(12),
  settlement_id        NUMBER(12),
  municipality_id      NUMBER(12),
  parent_area_id       NUMBER(12),
  lang_code            VARCHAR2(3),
  name                 VARCHAR2(128),
  base_name            VARCHAR2(128),
  prefix               VARCHAR2(16),
  suffix               VARCHAR2(16),
  stype_before         VARCHAR2(32),
  stype_after          VARCHAR2(32),
  stype_attached       CHAR(1),
  start_hn             NUMBER(10),
  center_hn            NUMBER(10),
  end_hn               NUMBER(10),
  start_hn_side        CHAR(1),
  center_hn_side       CHAR(1),
  end_hn_side          CHAR(1),
  start_long           DOUBLE PRECISION,
  start_lat            DOUBLE PRECISION,
  center_long          DOUBLE PRECISION,
  center_lat           DOUBLE PRECISION,
  end_long             DOUBLE PRECISION,
  end_lat              DOUBLE PRECISION,
  start_road_seg_id    NUMBER(12),
  center_road_seg_id   NUMBER(12),
  end_road_seg_id      NUMBER(12),
  postal_code          VARCHAR2(16),
  country_code_2       VARCHAR2(2),
  partition_id         NUMBER(6),
  center_hn2           VARCHAR2(16),
  transliteration_type VARCHAR2(16)
);

-- Address schemes: 'O' odd, 'E' even, other mixed. Both address formats NULL: no addresses.
CREATE TABLE gc_road_segment_us (
  road_segment_id NUMBER(12),
  road_id         NUMBER(12),
  country_code_2  VARCHAR2(2),
  geometry        MDSYS.SDO_GEOMETRY,
  start_hn        NUMBER(10),
  end_hn          NUMBER(10),
  l_addr_format   VARCHAR2(16),
  r_addr_format   VARCHAR2(16),
  l_addr_scheme   VARCHAR2(1),
  r_addr_scheme   VARCHAR2(1),
  l_start_hn      NUMBER(10),
  l_end_hn        NUMBER(10),
  r_start_hn      NUMBER(10),
  r_end_hn        NUMBER(10),
  l_start_hn2     VARCHAR2(16),
  l_end_hn2       VARCHAR2(16),
  r_start_hn2     VARCHAR2(16),
  r_end_hn2       VARCHAR2(16)
);

CREATE TABLE gc_address_point_us (
  address_point_id NUMBER(12),
  road_id          NUMBER(12),
  road_segment_id  NUMBER(12),
  house_number     VARCHAR2(16),
  country_code_2   VARCHAR2(2),
  percent          DOUBLE PRECISION,
  side             CHAR(1),
  addr_long        DOUBLE PRECISION,
  addr_lat         DOUBLE PRECISION,
  display_long     DOUBLE PRECISION,
  display_lat      DOUBLE PRECISION,
  geometry         MDSYS.SDO_GEOMETRY,
  start_hn         NUMBER(10),
  end_hn           NUMBER(10)
);

CREATE TABLE gc_postal_code_us (
  postal_code       VARCHAR2(16),
  settlement_name   VARCHAR2(128),
  municipality_name VARCHAR2(128),
  region_name       VARCHAR2(128),
  lang_code         VARCHAR2(3),
  settlement_id     NUMBER(12),
  municipality_id   NUMBER(12),
  region_id         NUMBER(12),
  center_long       DOUBLE PRECISION,
  center_lat        DOUBLE PRECISION,
  road_segment_id   NUMBER(12),
  country_code_2    VARCHAR2(2),
  partition_id      NUMBER(6),
  num_streets       NUMBER(10)
);

CREATE TABLE gc_poi_us (
  poi_id            NUMBER(12),
  name              VARCHAR2(128),
  lang_code         VARCHAR2(3),
  house_number      VARCHAR2(16),
  street_name       VARCHAR2(128),
  settlement_name   VARCHAR2(128),
  municipality_name VARCHAR2(128),
  region_name       VARCHAR2(128),
  postal_code       VARCHAR2(16),
  road_segment_id   NUMBER(12),
  side              CHAR(1),
  loc_long          DOUBLE PRECISION,
  loc_lat           DOUBLE PRECISION,
  partition_id      NUMBER(6),
  percent           DOUBLE PRECISION,
  country_code_2    VARCHAR2(2),
  settlement_id     NUMBER(12),
  municipality_id   NUMBER(12),
  region_id         NUMBER(12)
);

-- Road segments of every country, for finding the country of a point.
CREATE TABLE gc_road_segment_nvt (
  road_segment_id NUMBER(12),
  country_code_2  VARCHAR2(2),
  geometry        MDSYS.SDO_GEOMETRY
);

CREATE TABLE gc_timezone (
  tz     VARCHAR2(64),
  offset VARCHAR2(16),
  geom   MDSYS.SDO_GEOMETRY
);

CREATE TABLE eloc_admin_area_names (
  area_id        NUMBER(12),
  area_name      VARCHAR2(128),
  lang_code      VARCHAR2(3),
  region         VARCHAR2(128),
  county         VARCHAR2(128),
  center_long    DOUBLE PRECISION,
  center_lat     DOUBLE PRECISION,
  country_code_2 VARCHAR2(2),
  admin_level    NUMBER(2),
  population     NUMBER(12)
);

CREATE TABLE JPKRCNPcodes (
  postal_code VARCHAR2(16),
  settlement  VARCHAR2(128),
  lang_code   VARCHAR2(3),
  region      VARCHAR2(128),
  longitude   DOUBLE PRECISION,
  latitude    DOUBLE PRECISION,
  cc2         VARCHAR2(2)
);
