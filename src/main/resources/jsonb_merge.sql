-- jsonb_merge(old, new): old with the keys of new added or replaced.
-- GenericDBHelper.update calls it for a json/jsonb column given {"$upsert": {...}}; run this once in the database.
CREATE OR REPLACE FUNCTION jsonb_merge(old_value jsonb, new_value jsonb) RETURNS jsonb
LANGUAGE sql IMMUTABLE AS 'SELECT COALESCE(old_value, ''{}''::jsonb) || new_value';
