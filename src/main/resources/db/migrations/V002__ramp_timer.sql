ALTER TABLE segment ADD COLUMN ramp_to_seconds INTEGER;
