AKSH placeholder shape
